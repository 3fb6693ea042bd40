package com.welleza.mule.rdf.transformers;

import java.net.URI;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * Holds the base URI choice and RDF language setting shared by subclasses, which implement
 * doTransform.
 */
public abstract class AbstractRDFTransformer extends AbstractTransformer {
    protected String baseURI = "";
    protected boolean useEndpointURIAsBase = true;
    protected String rdfLanguage = "RDF/XML";

    /**
     * Return transformed payload
     *
     * @param src       Payload to transform
     * @param enc       Selected or default encoding
     * @return Object of the target transformation
     * @throws org.mule.api.transformer.TransformerException
     */
    public abstract Object doTransform(Object src, String enc) throws TransformerException;

    /**
     * @return whether to use the URI of the endpoint as the base URI.
     */
    public boolean getUseEndpointURIAsBase() {
        return useEndpointURIAsBase;
    }

    public void setUseEndpointURIAsBase(boolean useEndpointURIAsBase) {
        this.useEndpointURIAsBase = useEndpointURIAsBase;
    }

    /**
     * @return the configured baseURI
     */
    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Which URI will be used as the base URI for transformations.
     *
     * @return endpoint URI string if useEndpointURIAsBase is true and an endpoint is set, otherwise returns the baseURI property.
     */
    public String getURIToUse() {

        // The endpoint URI takes precedence over baseURI. If the flag is true but no endpoint is
        // set, baseURI is still returned.
        if (useEndpointURIAsBase && endpoint != null) {
            URI endpointURI = endpoint.getEndpointURI().getUri();
            logger.debug("Endpoint URI " + endpointURI.toString() + " is absolute: " + endpointURI.isAbsolute());
            // Absoluteness is only logged, never checked, so a relative endpoint URI is returned
            // as is.
            return endpointURI.toString();
        } else {
            return baseURI;
        }

    }

    public String getRdfLanguage() {
        return rdfLanguage;
    }

    public void setRdfLanguage(String rdfLanguage) {
        this.rdfLanguage = rdfLanguage;
    }
}
