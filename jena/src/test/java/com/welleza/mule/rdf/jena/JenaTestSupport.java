/*
 * Static helpers shared by the test classes: starting a context from a Spring XML configuration,
 * building models from Turtle under the ex: prefix, writing text files, sending a message and
 * returning its reply payload, and reading the triple count of a connector.
 */
package com.welleza.mule.rdf.jena;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Collections;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.transport.NullPayload;

/** Starts Mule configurations as Mule does and moves messages with its client. */
public abstract class JenaTestSupport {
    /**
     * Ends in a newline so that triples can follow directly; tests that write Turtle files use it
     * as well.
     */
    public static final String PREFIX = "@prefix ex: <http://ex/> .\n";

    public static MuleContext start(String config) throws Exception {
        // Builds the context and starts it; the caller owns it and must dispose it.
        MuleContext context = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder(config));
        context.start();
        return context;
    }

    public static Model turtle(String triples) {
        return ModelFactory.createDefaultModel().read(new StringReader(PREFIX + triples), null, "TURTLE");
    }

    /**
     * Overwrites the file and returns it, so callers can rename or load it straight away.
     */
    public static File write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /** Sends with the message property given, if any; the reply's payload, or null for no reply. */
    public static Object send(MuleContext context, String address, Object payload, String property, String value, long timeout) throws Exception {
        // A null property means no message properties; a timeout of 0 is what most callers pass.
        MuleMessage reply = context.getClient().send(address, payload,
            property == null ? null : Collections.<String, Object>singletonMap(property, value), (int) timeout);
        // A missing reply and a NullPayload both map to null, so tests can use assertNull for an
        // empty result.
        return reply == null || reply.getPayload() instanceof NullPayload ? null : reply.getPayload();
    }

    public static long size(MuleContext context, String connector) throws Exception {
        // OtherStoresTest expects this call to throw for a remote endpoint connector.
        return ((AbstractJenaConnector) context.getRegistry().lookupConnector(connector)).size();
    }
}
