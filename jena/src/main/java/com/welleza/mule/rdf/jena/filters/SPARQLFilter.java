/*
 * Mule filter that runs a configured SPARQL ASK query against a Jena Model payload and passes the
 * message only when the query answers true. The query helper must be set before use. A missing
 * helper, a query that is not ASK, a payload that is not a Model, or a query error each log an
 * error and reject the message.
 */
package com.welleza.mule.rdf.jena.filters;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;
import com.welleza.mule.rdf.jena.util.JenaQueryHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;

/**
 * Filter that accepts a message whose Jena <code>Model</code> payload satisfies a SPARQL ASK query.
 */
public class SPARQLFilter implements Filter {

	private static final Log logger = LogFactory.getLog(SPARQLFilter.class);
	
    private JenaQueryHelper queryHelper;

    /**
     * {@inheritDoc}
     */
    public boolean accept(MuleMessage message) {

        Object payload = message.getPayload();

        // Checked before the query type so that the getJenaQuery call below is never made on a
        // null helper.
        if (queryHelper == null) {
        	logger.error(JenaMessages.sparqlQueryNotConfigured());
            return false;
        }
        
        if (!queryHelper.getJenaQuery().isAskType()) {
        	logger.error(JenaMessages.sparqlQueryNotASK());
            return false;
        }

        if (payload instanceof Model) {
        	logger.debug("About to execute SPARQL ASK query ");
        	logger.debug(queryHelper.toString((Model)payload, null, payload));
        	boolean result = false;
        	
        	try {
        		// The whole Mule message is passed along with the model here, while the debug
        		// rendering above gets only the payload.
        		result = queryHelper.executeAsk((Model)payload, null, message);
        	} catch (JenaException je) {
        		logger.error(JenaMessages.errorExecutingSPARQLQuery().getMessage(), je);
        		return false;
        	}
        	logger.debug("Result for SPARQL ASK: " + result);
            return result;
        }
        else {
        	logger.error(JenaMessages.messagePayloadNotAJenaModel().getMessage());
            return false;
        }
    }

	/**
	 * @return the queryHelper
	 */
	public JenaQueryHelper getQueryHelper() {
		return queryHelper;
	}

	/**
	 * @param queryHelper the queryHelper to set
	 */
	public void setQueryHelper(JenaQueryHelper queryHelper) {
		// Setting this to null makes every later accept call return false.
		this.queryHelper = queryHelper;
	}

	
}
