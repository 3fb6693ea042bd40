/*
 * Builds localized Mule Message objects for this module's errors from the resource bundle found by
 * getBundlePath("jena"). Each static factory asks the single shared instance for a fixed message
 * code and passes along any value to be put into the text. A new message needs a new code here and
 * a matching entry in the bundle.
 */
package com.welleza.mule.rdf.jena.i18n;

import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;

public class JenaMessages extends MessageFactory {

    private static final String BUNDLE_PATH = getBundlePath("jena");

    /**
     * Single shared instance through which every static factory calls createMessage.
     */
    private static JenaMessages msgs = new JenaMessages();

    public static Message transactionSetAutoCommitFailed() {
        return msgs.createMessage(BUNDLE_PATH, 1);
    }

    public static Message locationCouldNotBeParsedIntoURL(String url) {
    	return msgs.createMessage(BUNDLE_PATH, 2, url);
    }
    
    public static Message invalidReasonerType(String type) {
    	return msgs.createMessage(BUNDLE_PATH, 3, type);
    }
    
    public static Message payloadNotInfModel(Object payload) {
    	// Only the payload's class name goes into the text, so the payload must be non-null here
    	// because getClass() is called on it.
    	return msgs.createMessage(BUNDLE_PATH, 4, payload.getClass().getName());
    }
    
    public static Message reasoningError() {
    	return msgs.createMessage(BUNDLE_PATH, 5);
    }

    public static Message sparqlQueryNotConfigured() {
    	return msgs.createMessage(BUNDLE_PATH, 6);
    }

    public static Message sparqlQueryNotASK() {
    	return msgs.createMessage(BUNDLE_PATH, 7);
    }
    
    public static Message errorExecutingSPARQLQuery() {
    	return msgs.createMessage(BUNDLE_PATH, 8);
    }
    
    public static Message messagePayloadNotAJenaModel() {
    	return msgs.createMessage(BUNDLE_PATH, 9);
    }

    public static Message rdfLanguageNotSet() {
    	return msgs.createMessage(BUNDLE_PATH, 10);
    }

    public static Message messageNotSerializedRDFType() {
    	return msgs.createMessage(BUNDLE_PATH, 11);
    }

    public static Message errorSerializingModel(String language) {
    	return msgs.createMessage(BUNDLE_PATH, 12, language);
    }

    public static Message errorParsingIntoModel(String language) {
    	return msgs.createMessage(BUNDLE_PATH, 13, language);
    }

    public static Message sparqlQueryNotCONSTRUCTorDESCRIBE() {
    	return msgs.createMessage(BUNDLE_PATH, 14);
    }
    
}
