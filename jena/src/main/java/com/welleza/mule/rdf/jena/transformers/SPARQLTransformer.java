/*
 * Runs a configured SPARQL CONSTRUCT or DESCRIBE query against a Model payload and returns the
 * model the query produces. A missing helper or query, any other query form, or a Jena error
 * during execution each raise a TransformerException.
 */
package com.welleza.mule.rdf.jena.transformers;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;
import com.welleza.mule.rdf.jena.util.JenaQueryHelper;

import org.mule.api.transformer.TransformerException;

/**
 * Transformer that executes SPARQL statements (CONSTRUCT or DESCRIBE) and sets the resultant
 * Model on the payload.
 */
public class SPARQLTransformer extends AbstractJenaModelToJenaModel {
	
	private JenaQueryHelper queryHelper; 
	
	@Override
	protected Model transformModel(Model model) throws TransformerException {
		
		// Both checks run before execution, so the query that runs below is always one whose form
		// yields a model.
		if (queryHelper == null || queryHelper.getJenaQuery() == null) {
			throw new TransformerException(JenaMessages.sparqlQueryNotConfigured(), this);
		}
		else {
			Query query = queryHelper.getJenaQuery();
			if (!query.isConstructType() && !query.isDescribeType()) {
				throw new TransformerException(JenaMessages.sparqlQueryNotCONSTRUCTorDESCRIBE(), this);
			}
		}
		try {
			// The cast depends on the CONSTRUCT or DESCRIBE check above.
			return (Model)queryHelper.execute(model, null, null);
		} catch (JenaException je) {
			throw new TransformerException(JenaMessages.errorExecutingSPARQLQuery(), this, je);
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
		this.queryHelper = queryHelper;
	}

}
