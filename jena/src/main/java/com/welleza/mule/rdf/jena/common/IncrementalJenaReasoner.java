package com.welleza.mule.rdf.jena.common;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.reasoner.Reasoner;
import com.hp.hpl.jena.reasoner.ReasonerException;
import com.hp.hpl.jena.reasoner.ReasonerFactory;
import com.hp.hpl.jena.reasoner.ReasonerRegistry;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binds a Jena reasoner once to the schema model held by rdfData. It then reuses that reasoner for
 * every model passed to executeReasoner or validate.
 */
public class IncrementalJenaReasoner
{
    /**
     * logger used by this class
     */
    private static final Log logger = LogFactory.getLog(IncrementalJenaReasoner.class);
    /**
     * Initialization object
     */
    private static final Object REASONER_INIT = new Object();
    /**
     * Name of this reasoner
     */
    private String name;
    /**
     * Type of reasoner that will be used to apply on data
     */
    private String reasonerType;
    /**
     * The ruleset data
     */
    private RDFData rdfData;
    /**
     * Reasoner that will be used to reason on the data
     */
    private volatile Reasoner reasoner;
    // ------------------------------------------------------------
    /** Default constructor */
    public IncrementalJenaReasoner()
    {
        super();
    }
    /**
     * Create a reasoner for the given type and create a rdf data for given locations
     * @param rdfData holds rdf locations and the complete model loaded by the
     * {@link RDFData#getModel()}
     * @param reasonerType string identifier of reasoner type
     */
    public IncrementalJenaReasoner(final RDFData rdfData, final String reasonerType)
    {
        // Only stores the settings; no data is read and no reasoner is built until first use.
        super();
        this.setReasonerType(reasonerType);
        this.setRdfData(rdfData);
    }
    // -----------------------------------------------------------------------
    /**
     * Returns the reasoner factory for the specified reasoner type
     * 
     * @param reasonerType a string identified for reasoner type e.g. JenaOWLMini
     * @return the reasoner factory, or null if the type is unknown
     */
    protected ReasonerFactory getReasonerFactory(final String reasonerType)
    {
        return ReasonerConfig.getReasonerFactory(reasonerType);
    }
    /**
     * Initialize the reasoner
     */
    protected void initializeReasoner() throws ReasonerException
    {
        if (reasoner != null) return;
        // REASONER_INIT is static, so every instance shares one lock, and initializing one
        // reasoner blocks the others meanwhile. The second check inside stops a thread that waited
        // on the lock from binding a second reasoner.
        synchronized (REASONER_INIT)
        {
            if (reasoner != null) return;
            // Use already defined reasoner if it exists
            Reasoner tempReasoner = null;
            // If the loaded model is an OntModel whose specification carries a reasoner, that
            // reasoner is bound to it and reasonerType is ignored entirely. The type lookup below
            // runs only when the spec has no reasoner. Calling getModel() here may trigger the
            // full RDF load.
            if (this.getRdfData().getModel() instanceof OntModel)
            {
                final OntModel ontModel = (OntModel) this.getRdfData().getModel();
                tempReasoner = ontModel.getSpecification().getReasoner();
                if (tempReasoner != null)
                {
                    reasoner = tempReasoner.bindSchema(ontModel);
                    return;
                }
            }
            // A null type falls back to the simple RDFS reasoner, but an unrecognised name throws
            // instead of falling back. The factory is created with null configuration, leaving its
            // defaults in place.
            if (this.reasonerType == null)
            {
                // Create default reasoner.
                if (logger != null) logger.debug("No reasoner type specified, creating Jena simple RDFS reasoner");
                tempReasoner = ReasonerRegistry.getRDFSSimpleReasoner();
            }
            else
            {
                // Create the desired reasoner.
                if (logger != null) logger.debug("Creating reasoner for type: " + reasonerType);
                // The field is assigned only after bindSchema succeeds. An unknown type or a
                // binding failure therefore leaves it null, and the next call starts again from
                // scratch.
                final ReasonerFactory factory = this.getReasonerFactory(this.reasonerType);
                if (factory == null) { throw new ReasonerException(JenaMessages.invalidReasonerType(reasonerType)
                    .getMessage()); }
                // No configuration parameters, we'll let the factory set
                // defaults
                tempReasoner = factory.create(null);
            }
            // Create a bound reasoner using the input rule files
            reasoner = tempReasoner.bindSchema(rdfData.getModel());
        }
    }
    /**
     * Execute the reasoner and create and returns the inference model
     * @param model data model to be reasoned on
     * @return inference model or reasoned on data model
     */
    public InfModel executeReasoner(final Model model) throws ReasonerException
    {
        // Each call wraps the given model in a new InfModel over the shared bound reasoner. The
        // first call also loads the schema and binds it, and can throw ReasonerException.
        initializeReasoner();
        return ModelFactory.createInfModel(reasoner, model);
    }
    /**
     * This will validate the given model with raw values or entailments using the
     * configured reasoner and ruleset
     * @param model data model to be validated
     * @return true if data model is valid
     * @exception ReasonerException if any exception occurs
     */
    public boolean validate(final Model model) throws ReasonerException
    {
        // Nothing is cached between calls: every validation builds a fresh InfModel.
        return executeReasoner(model).validate().isValid();
    }
    /**
     * @param rdfData the rdfData to set
     */
    public void setRdfData(final RDFData rdfData)
    {
        this.rdfData = rdfData;
    }
    /**
     * @return the rdfData
     */
    public RDFData getRdfData()
    {
        return rdfData;
    }
    /**
     * @param reasonerType the reasoner type to set
     */
    public void setReasonerType(final String reasonerType)
    {
        this.reasonerType = reasonerType;
    }
    /**
     * @return the reasoner type
     */
    public String getReasonerType()
    {
        return reasonerType;
    }
    /**
     * Returns the name of this reasoner
     * @return the name of this reasoner
     */
    public String getName()
    {
        return name;
    }
    /**
     * Sets the name of this reasoner
     * @param name the name to set
     */
    public void setName(final String name)
    {
        this.name = name;
    }
}
