/*
 * Mule transformer that runs the configured IncrementalJenaReasoner over a Model payload and
 * returns the resulting InfModel. A JenaException from reasoning becomes a TransformerException.
 * The reasoner must be set before the first transform.
 */
package com.welleza.mule.rdf.jena.transformers;

import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.welleza.mule.rdf.jena.common.IncrementalJenaReasoner;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.transformer.TransformerException;

public class ReasoningTransformer extends AbstractJenaModelToJenaModel {

    private static final Log logger = LogFactory.getLog(ReasoningTransformer.class);

    private IncrementalJenaReasoner reasoner = null;
    
    @Override
    protected Model transformModel(Model model) throws TransformerException {

    	logger.debug("About to execute reasoner " + reasoner.getReasonerType());
    	
        try {
        	long statementsBefore = 0;
        	long statementsAfter = 0;
        	// Sizes are counted only when debug logging is on, because counting statements costs
        	// work on large models and the counts are only logged.
        	if (logger.isDebugEnabled()) {
        		statementsBefore = model.size();
        	}
			InfModel infModel = reasoner.executeReasoner(model);
        	if (logger.isDebugEnabled()) {
        		statementsAfter = infModel.size();
        		logger.debug("Statements in model before inferencing " + statementsBefore + ", statements after " + statementsAfter);
				// This validation only feeds the log; the same model is returned whether it is
				// valid or not.
				logger.debug("Model is consistent: " + infModel.validate().isValid());
        	}
			return infModel;
        }
        catch (JenaException je) {
        	throw new TransformerException(JenaMessages.reasoningError(), this, je);
        }
    }

    public void setReasoner(IncrementalJenaReasoner reasoner) {
		this.reasoner = reasoner;
	}

	public IncrementalJenaReasoner getReasoner() {
		return reasoner;
	}
}
