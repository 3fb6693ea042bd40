/*
 * Base for Mule transformers that take a Jena Model and return a Model: doTransform checks the
 * payload type and wraps both a wrong type and any JenaException in a TransformerException, so
 * subclasses only implement transformModel.
 */
package com.welleza.mule.rdf.jena.transformers;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;

import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.MessageTypeNotSupportedException;
import org.mule.transformer.AbstractTransformer;

public abstract class AbstractJenaModelToJenaModel extends AbstractTransformer {

    public AbstractJenaModelToJenaModel() {
    	super();
    	registerSourceType(Model.class);
    	setReturnClass(Model.class);
    }

    public Object doTransform(Object src, String encoding) throws TransformerException {
    	try {
    		if (!(src instanceof Model)) {
    			throw new TransformerException(this, new MessageTypeNotSupportedException(src, Model.class));
    		}

    		return transformModel((Model) src);

    	} catch(JenaException e) {
    		throw new TransformerException(this, e);
    	}
    }
    
    /**
     * Subclasses may let a JenaException escape; doTransform wraps it.
     */
    protected abstract Model transformModel(Model model) throws TransformerException, JenaException;
}
