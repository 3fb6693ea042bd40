/*
 * Serializes a Jena Model into a byte array, using the RDF language and base URI supplied by the
 * parent AbstractRDFTransformer. The language must be set and the source must be a Model. Anything
 * thrown while writing is wrapped in a TransformerException that names the language.
 */
package com.welleza.mule.rdf.jena.transformers;

import com.hp.hpl.jena.rdf.model.Model;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;
import com.welleza.mule.rdf.transformers.AbstractRDFTransformer;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.MessageTypeNotSupportedException;

/**
 * <code>AbstractRdfTransformer</code> for transforming from a <code>Model</code>
 * into <code>byte[]</code> representing the RDF serialization, specified by the rdfLanguage
 * attribute.
 */
public class JenaModelToRDF extends AbstractRDFTransformer {

    private static final Log logger = LogFactory.getLog(JenaModelToRDF.class);

    public JenaModelToRDF() {
    	super();
        registerSourceType(Model.class);
        setReturnClass(byte[].class);
    }

    public Object doTransform(Object src, String outputEncoding) throws TransformerException {
        final String rdfLang = getRdfLanguage();
        final String uriBase = getURIToUse();

        logger.debug("Jena Model-To-RDF transforming into format " + rdfLang + " using URI base: '" + uriBase + "'");

        // Checked before the type check, so a missing language is reported even when the payload
        // type is also wrong.
        if (rdfLang == null)
            throw new TransformerException(JenaMessages.rdfLanguageNotSet(), this);

        if (!(src instanceof Model)) {
            throw new TransformerException(this, new MessageTypeNotSupportedException(src, Model.class));
        }

        try {

            Model rdfModel = (Model) src;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole serialization is buffered in memory, and outputEncoding plays no part in
            // the bytes written.
            rdfModel.write(baos, rdfLang, uriBase);

            return baos.toByteArray();

        }
        catch (Exception e) {
            // Catches Exception rather than only JenaException, so any failure during writing
            // becomes a TransformerException.
            throw new TransformerException(JenaMessages.errorSerializingModel(rdfLang), this, e);
        }
    }

}
