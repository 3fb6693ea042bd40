package com.welleza.mule.rdf.jena.transformers;

import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;

import org.mule.api.transformer.TransformerException;

/**
 * Generic <code>Transformer</code> that transforms between a Jena
 * <code>InfModel</code> or a <code>Model</code> to a raw <code>Model</code>.
 * The raw model contains the data as oppose to the inferences.
 * 
 * If a <code>Model</code> is fed into this transformer the result is the same as the input.
 */
public class JenaInfModelToModel extends AbstractJenaModelToJenaModel {

    public JenaInfModelToModel() {
    	super();
    	// InfModel is registered alongside Model so either type is accepted as a source.
    	registerSourceType(InfModel.class);
    	registerSourceType(Model.class);
    	setReturnClass(Model.class);
    }
    
	@Override
	protected Model transformModel(Model model) throws TransformerException {
    	if (model instanceof InfModel) {
    		// Returns the underlying data without the inferred statements.
    		return ((InfModel)model).getRawModel();
    	}
    	else {
    		// A plain Model has no inferences, so it is returned unchanged.
    		return model;
    	}
	}

}
