/*
 * Parses an RDF serialization into a new in-memory Jena Model, using the RDF language and base URI
 * supplied by the parent AbstractRDFTransformer. A byte array, InputStream, Reader or String
 * source is read by the matching branch, and any other type is rejected. Streams and readers
 * handed in are closed after reading. I/O and Jena parse errors are wrapped in a
 * TransformerException that names the language.
 */
package com.welleza.mule.rdf.jena.transformers;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.ReificationStyle;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;
import com.welleza.mule.rdf.transformers.AbstractRDFTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.transformer.TransformerException;

/**
 * <code>AbstractRdfTransformer</code> for transforming from an RDF serialization,
 * specified by the rdfLanguage attribute, to a Jena <code>Model</code>.
 */
public class RDFToJenaModel extends AbstractRDFTransformer {

	private static final Log logger = LogFactory.getLog(RDFToJenaModel.class);
    
    public RDFToJenaModel() {
    	super();
        registerSourceType(byte[].class);
        registerSourceType(String.class);
        registerSourceType(InputStream.class);
        registerSourceType(Reader.class);
        setReturnClass(Model.class);
    }

    public Object doTransform(Object src, String encoding) throws TransformerException {
        final String rdfLang = getRdfLanguage();
        final String uriBase = getURIToUse();

        logger.debug("RDF-To-Jena Model transforming from format " + rdfLang + " using URI base " + baseURI);

        // A missing language fails before any model is created or any input is consumed.
        if (rdfLang == null) {
        	throw new TransformerException(JenaMessages.rdfLanguageNotSet(),this);
        }

        try {

            // A fresh model on each call, so nothing read from earlier messages carries over.
            Model rdfModel = ModelFactory.createDefaultModel(ReificationStyle.Minimal);
            
            // Reads the RDF
            if (src instanceof byte[]) {
            	rdfModel.read(new ByteArrayInputStream((byte[])src), uriBase, rdfLang);
            }
            else if (src instanceof InputStream) {
            	InputStream is = (InputStream)src;
            	try {
            		rdfModel.read(is, uriBase, rdfLang);
            	} finally {
            		// A failure to close is swallowed, so it neither replaces a parse error nor
            		// fails a read that worked.
            		try {
            			is.close();
                	} catch (IOException ioe) {
                		// do nothing
                	}
            	}
            }
            else if (src instanceof Reader) {
            	Reader reader = (Reader)src;
            	try {
            		rdfModel.read(reader, uriBase, rdfLang);
            	} finally {
            		// Unlike the stream branch, a failure to close here escapes as an IOException
            		// and is reported by the catch below as a parse error.
            		reader.close();
            	}
            }
            // Only a String is left as a supported serialized form
            else {
            	if (src instanceof String) {
            		Reader reader = new StringReader((String)src);
            		rdfModel.read(reader, uriBase, rdfLang);
            	}
            	else {
            		// Reached only for a source type that none of the branches above handle.
            		throw new TransformerException(JenaMessages.messageNotSerializedRDFType(), this);
            	}
            }
            
            return rdfModel;
            	
        } catch (IOException ioe) {
        	throw new TransformerException(JenaMessages.errorParsingIntoModel(rdfLang), this, ioe);
        } catch (JenaException je) {
        	throw new TransformerException(JenaMessages.errorParsingIntoModel(rdfLang), this, je);
        }
    }

}
