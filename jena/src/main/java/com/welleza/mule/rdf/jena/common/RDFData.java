package com.welleza.mule.rdf.jena.common;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.ReificationStyle;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.util.IOUtils;

/**
 * Holds the RDF read from a list of locations as one merged Jena model, loaded on the first
 * getModel() call and cached after that.
 */
public class RDFData
{
    /** logger used by this class */
    private static final Log logger = LogFactory.getLog(RDFData.class);
    protected static final Object INIT = new Object();
    protected volatile Model model;
    protected String name;
    protected List<URL> urls;
    public RDFData()
    {
    }
    public RDFData(List<String> locations)
    {
        super();
        this.setLocations(locations);
    }
    /**
     * Actual model initialization
     * @throws JenaException
     */
    protected void initialize() throws JenaException
    {
        // setLocations must have been given a non-null list before the first load. An empty list
        // yields an empty model.
        if (this.model != null) { return; }
        // INIT is static, so loads of unrelated RDFData instances are serialised. The model field
        // is set only after every URL has been read. A failed read throws out of here with the
        // field still null, and the next getModel() repeats the whole load.
        synchronized (INIT)
        {
            if (this.model != null) { return; }
            if (logger.isDebugEnabled())
            {
                logger.debug("Loading RDF data");
            }
            // Create a model for all statements in the specified files.
            Model mergedModel = ModelFactory.createDefaultModel(ReificationStyle.Minimal);
            // postInit runs on the empty model before any URL is read, so an override sees no
            // statements. The model it returns is the one that receives the data.
            final RDFReader reader = mergedModel.getReader();
            // ignore duplicates
            reader.setProperty("WARN_REDEFINITION_OF_ID", "EM_IGNORE");
            // Sub-classes may override the post initialization step
            mergedModel = this.postInit(mergedModel);
            // Read the input locations specified by the locations field.
            for (final URL url : this.urls)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Reading RDF from URL " + url);
                }
                reader.read(mergedModel, url.toString());
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Total statements in merged model: " + mergedModel.size());
            }
            // Model is only set after the entire data load has finished.
            this.model = mergedModel;
        }
    }
    /**
     * Sub-classes can override this method of post initialization
     * @param m model to manipulate further
     * @return new model
     */
    protected Model postInit(final Model m)
    {
        return m;
    }
    /**
     * @return the model
     * @throws JenaException if an error occurs accessing data from input location
     */
    public Model getModel() throws JenaException
    {
        this.initialize();
        return model;
    }
    /**
     * @param name the name to set
     */
    public void setName(final String name)
    {
        this.name = name;
    }
    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }
    /**
     * @return the locations
     */
    public List<String> getLocations()
    {
        // Returns the resolved URL strings, which may differ in form from the locations originally
        // set.
        if (urls == null) { return Collections.emptyList(); }
        final List<String> locations = new ArrayList<String>(urls.size());
        for (final URL url : urls)
        {
            locations.add(url.toString());
        }
        return locations;
    }
    /**
     * @param locations List of locations to set
     */
    public void setLocations(final List<String> locations)
    {
        // A null list keeps the current URLs; any other list replaces them.
        if (locations == null) { return; }
        // reset urls
        this.urls = new ArrayList<URL>(locations.size());
        // set urls
        for (final String strURL : locations)
        {
            // Each location is resolved through IOUtils relative to RDFData. One that cannot be
            // resolved is logged and dropped, so the stored list can be shorter than the input.
            final URL url = IOUtils.getResourceAsUrl(strURL, RDFData.class);
            if (url != null)
            {
                this.urls.add(url);
            }
            else
            {
                logger.error(JenaMessages.locationCouldNotBeParsedIntoURL(strURL).getMessage());
            }
        }
    }
}
