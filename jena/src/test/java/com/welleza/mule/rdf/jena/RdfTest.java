/*
 * Tests the RDF transformers and filters defined in rdf-config.xml, looking each one up in the
 * registry by name and applying it directly, without a flow. File-based routing is checked by
 * dropping the same Turtle into two inbox folders and reading which services reached Collector.
 * The last test checks that refusals carry the expected message text.
 */
package com.welleza.mule.rdf.jena;

import static com.welleza.mule.rdf.jena.JenaTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.vocabulary.RDF;
import com.welleza.mule.rdf.jena.transformers.RDFToJenaModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.routing.filter.Filter;

public class RdfTest {
    /**
     * Fixed resources used with contains() to check for specific type triples.
     */
    private static final Resource TOM = ResourceFactory.createResource("http://ex/tom");
    private static final Resource CAT = ResourceFactory.createResource("http://ex/Cat");
    private static final Resource ANIMAL = ResourceFactory.createResource("http://ex/Animal");
    private static MuleContext context;

    @BeforeClass
    public static void startMule() throws Exception {
        context = start("rdf-config.xml");
    }

    @AfterClass
    public static void stopMule() {
        context.dispose();
    }

    private Object transform(String transformer, Object source) throws Exception {
        return context.getRegistry().lookupTransformer(transformer).transform(source);
    }

    private boolean accept(String filter, Object payload) {
        return ((Filter) context.getRegistry().lookupObject(filter)).accept(new DefaultMuleMessage(payload, context));
    }

    @Test
    public void rdfToModelFromEachFormAndBack() throws Exception {
        String text = "<tom> <http://ex/name> \"Tom\" .";
        byte[] bytes = text.getBytes("UTF-8");
        for (Object source : new Object[] {text, bytes, new ByteArrayInputStream(bytes), new StringReader(text)}) {
            Model model = (Model) transform("toModel", source);
            assertTrue(model.contains(model.createResource("http://base/tom"), null, "Tom"));
            assertEquals("<http://base/tom> <http://ex/name> \"Tom\" .", new String((byte[]) transform("toRdf", model), "UTF-8").trim());
        }
    }

    @Test
    public void reasoningRawModelAndQueryOverInferences() throws Exception {
        // infer returns an InfModel in which tom is an Animal because he is a Cat; raw keeps only
        // the asserted Cat triple; animals queries over the inferences and also finds the Animal
        // triple.
        Model data = turtle("ex:tom a ex:Cat .");
        Model inferred = (Model) transform("infer", data);
        assertTrue(inferred instanceof InfModel && inferred.contains(TOM, RDF.type, ANIMAL));
        Model raw = (Model) transform("raw", inferred);
        assertTrue(raw.contains(TOM, RDF.type, CAT) && !raw.contains(TOM, RDF.type, ANIMAL));
        assertTrue(((Model) transform("animals", data)).contains(TOM, RDF.type, ANIMAL));
    }

    /**
     * Writes the file in the temporary directory, then renames it into the jena-test-<service>
     * inbox, so each inbox receives a complete copy of the same Turtle.
     */
    private static void drop(String text) throws Exception {
        for (String service : new String[] {"consistent", "inconsistent"}) {
            File file = write(new File(System.getProperty("java.io.tmpdir"), service + ".ttl"), PREFIX + text);
            assertTrue(file.renameTo(new File(file.getParentFile(), "jena-test-" + service + "/in.ttl")));
        }
    }

    @Test
    public void consistencyFiltersRouteToServices() throws Exception {
        Collector.SERVICES.clear();
        Collector.RECEIVED.clear();
        // The relative <jerry> resolves against the file location, hence the file:/ prefix; only
        // the consistent service should report within ten seconds.
        drop("<jerry> a ex:Cat .");
        assertEquals("consistent", Collector.SERVICES.poll(10, TimeUnit.SECONDS));
        Model model = (Model) Collector.RECEIVED.take();
        assertTrue(model.listSubjectsWithProperty(RDF.type, ANIMAL).next().getURI().startsWith("file:/"));

        // Being both a Cat and a Dog makes tom inconsistent; no second service name arrives within
        // a second, so the consistent route did not fire as well.
        drop("ex:tom a ex:Cat, ex:Dog .");
        assertEquals("inconsistent", Collector.SERVICES.poll(10, TimeUnit.SECONDS));
        assertNull(Collector.SERVICES.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void sparqlFilterAcceptsOnlyTrueAsk() {
        // The filter accepts only when its ASK is true; a filter whose query is not an ASK
        // rejects, and a payload that is not a model is rejected without throwing.
        assertTrue(accept("named", turtle("ex:tom ex:name \"Tom\" .")));
        assertFalse(accept("named", turtle("ex:tom a ex:Cat .")));
        assertFalse(accept("notAsk", turtle("ex:tom ex:name \"Tom\" .")));
        assertFalse(accept("named", "not a model"));
    }

    @Test
    public void refusalsCarryBundleMessages() throws Exception {
        // Each case gives a transformer name and a fragment of its expected error; toModel gets
        // the unparseable "<<<", and the others get an empty model.
        Object[][] cases = {{"select", "not a CONSTRUCT or DESCRIBE"}, {"noQuery", "No SPARQL query is configured"},
            {"toModel", "Error parsing RDF in TURTLE"}};
        for (Object[] c : cases) {
            try {
                transform((String) c[0], c[0].equals("toModel") ? "<<<" : turtle(""));
                fail((String) c[0]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains((String) c[1]));
            }
        }
        try {
            ((RDFToJenaModel) context.getRegistry().lookupTransformer("toModel")).doTransform(42, null);
            fail("not serialized RDF");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("not serialized RDF"));
        }
    }
}
