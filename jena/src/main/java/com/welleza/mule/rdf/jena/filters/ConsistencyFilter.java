/*
 * Mule filter that passes a message only when its payload is a Jena InfModel whose validation
 * report is valid; any other payload, or a validation that throws a JenaException, is logged and
 * rejected.
 */
package com.welleza.mule.rdf.jena.filters;

import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.reasoner.ValidityReport;
import com.hp.hpl.jena.shared.JenaException;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;

public class ConsistencyFilter implements Filter {

	private final Log logger = LogFactory.getLog(ConsistencyFilter.class);
	
	/**
	 * {@inheritDoc}
	 */
	public boolean accept(MuleMessage message) {
		
		// Delegates to the Object overload, so a subclass that overrides accept(Object) also
		// changes which messages pass.
		return accept(message.getPayload());
	}

	public boolean accept(Object payload) {
		if (payload instanceof InfModel) {
			try {
				ValidityReport report = ((InfModel)payload).validate();
				return report.isValid();
			} catch (JenaException je) {
				logger.error(JenaMessages.reasoningError().getMessage(), je);
				return false;
			}
		}
		else {
			logger.error(JenaMessages.payloadNotInfModel(payload).getMessage());
			return false;
		}
	}
}
