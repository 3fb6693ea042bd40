package com.welleza.mule.rdf.jena.filters;

import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.shared.JenaException;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InconsistencyFilter extends ConsistencyFilter {

	private final Log logger = LogFactory.getLog(InconsistencyFilter.class);

	@Override
	public boolean accept(Object payload) {
		// Accepts only an InfModel whose validity report is not clean. Other payloads are logged
		// and rejected by the parent, and a validation error is logged and rejected here.
		if (payload instanceof InfModel) {
			try {
				return !((InfModel) payload).validate().isValid();
			} catch (JenaException je) {
				logger.error(JenaMessages.reasoningError().getMessage(), je);
				return false;
			}
		}
		return super.accept(payload);
	}
}
