/*
 * Integration tests for a Jena store connector named "store", run against one Mule context started
 * from store-config.xml and shared by every test in the class. Before each test the store is
 * cleared and checked to be empty, so no test depends on what another left behind. Messages go
 * through JenaTestSupport: send passes a payload with no property and no timeout, and read passes
 * an empty payload with one optional message property and a timeout. The tests cover a file inbox,
 * persistence across a restart, the update actions, where a query comes from, bindings, polling
 * and the refusal of bad requests.
 */
package com.welleza.mule.rdf.jena;

import static com.welleza.mule.rdf.jena.JenaTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;

public class FileStoreTest {
    /**
     * Static so the class-level start and stop methods can reach it;
     * insertThroughServiceIsSeenByNewContextOnSamePath replaces it, and the class-level stop then
     * disposes the replacement.
     */
    private static MuleContext context;

    @BeforeClass
    public static void startMule() throws Exception {
        context = start("store-config.xml");
    }

    @AfterClass
    public static void stopMule() {
        context.dispose();
    }

    @Before
    public void clear() throws Exception {
        // Runs before every test, and the size check guarantees that later counts start from zero.
        send("clear", "");
        assertEquals(0, size(context, "store"));
    }

    private Object send(String address, Object payload) throws Exception {
        return JenaTestSupport.send(context, address, payload, null, null, 0);
    }

    /**
     * The payload is always empty, so the query has to come from the endpoint or the property; a
     * null property sends no properties at all.
     */
    private Object read(String address, String property, String value, long timeout) throws Exception {
        return JenaTestSupport.send(context, address, "", property, value, timeout);
    }

    @Test
    public void insertThroughServiceIsSeenByNewContextOnSamePath() throws Exception {
        // The file is written beside the inbox and then renamed into it, so it appears there
        // complete in one step; renameTo reports failure by returning false, hence the assert.
        File inbox = new File(System.getProperty("java.io.tmpdir"), "jena-test-inbox");
        File file = write(new File(inbox.getParentFile(), "in.ttl"), PREFIX + "ex:s ex:p \"a\", \"b\" .");
        assertTrue(file.renameTo(new File(inbox, "in.ttl")));
        // The Turtle object list "a", "b" expands to two triples, so this polls every 100 ms, up
        // to 100 times (about ten seconds), until both triples have arrived.
        for (int i = 0; i < 100 && size(context, "store") < 2; i++) Thread.sleep(100);
        assertEquals(2, size(context, "store"));

        // A fresh context on the same configuration still counts two triples, which shows that the
        // data outlived the first context.
        context.dispose();
        context = start("store-config.xml");
        assertEquals(2, size(context, "store"));
    }

    @Test
    public void deleteClearAndListener() throws Exception {
        // The listener's update time is a numeric string; the 5 ms sleep lets the time taken after
        // the insert be strictly greater than the one read before.
        ConnectorListener listener = (ConnectorListener) context.getRegistry().lookupObject("listener");
        String before = listener.getLastUpdateTime();
        Thread.sleep(5);
        send("insert", turtle("ex:s ex:p \"a\", \"b\" ."));
        assertEquals(2, size(context, "store"));
        assertTrue(Long.parseLong(listener.getLastUpdateTime()) > Long.parseLong(before));

        send("delete", turtle("ex:s ex:p \"a\" ."));
        assertEquals(1, size(context, "store"));
        send("clear", "");
        assertEquals(0, size(context, "store"));
    }

    @Test
    public void loadReadsFileIntoStore() throws Exception {
        File file = write(File.createTempFile("load", ".rdf"), "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
            + " xmlns:ex='http://ex/'><rdf:Description rdf:about='http://ex/s'><ex:p>a</ex:p></rdf:Description></rdf:RDF>");
        // LOAD takes a file path as a String; the RDF/XML holds one statement, so the count
        // becomes 1.
        send("load", file.getPath());
        assertEquals(1, size(context, "store"));
        try {
            // A Model payload for LOAD must fail, and the catch block checks that the store still
            // holds its single triple.
            send("load", turtle(""));
            fail("LOAD takes a String");
        } catch (Exception expected) {
            assertEquals(1, size(context, "store"));
        }
    }

    @Test
    public void readQueryFromEndpointEntryOrMessage() throws Exception {
        send("insert", turtle("ex:s ex:p \"b\" ."));
        assertEquals(Boolean.TRUE, read("askEndpoint", null, null, 0));
        ResultSet objects = (ResultSet) read("jena://objects", null, null, 0);
        assertEquals("b", objects.nextSolution().getLiteral("o").getString());
        Model constructed = (Model) read("jena://adhoc", "sparql", "CONSTRUCT { ?s ?p 1 } WHERE { ?s ?p ?o }", 0);
        assertEquals(1, constructed.size());
    }

    @Test
    public void bindingFromQueryTextOverriddenByMessageProperty() throws Exception {
        send("insert", turtle("ex:s ex:p 1 ."));
        // Without a property the binding written in the query text does not match, so the reply is
        // null; with o=1 it matches the stored integer literal 1 and the ASK gives TRUE.
        assertNull(read("jena://bound", null, null, 0));
        assertEquals(Boolean.TRUE, read("jena://bound", "o", "1", 0));
    }

    @Test
    public void queryFromClasspathFile() throws Exception {
        send("insert", turtle("ex:s ex:p \"b\" ."));
        Model constructed = (Model) read("jena://fromFile", null, null, 0);
        assertTrue(constructed.contains(null, constructed.createProperty("http://ex/q"), "b"));
    }

    @Test
    public void falseAskWithEndpointBindingPollsUntilTimeoutThenNull() throws Exception {
        send("insert", turtle("ex:s ex:p \"a\" ."));
        // With only "a" stored the ASK stays false, so the call waits out the whole 1500 ms and
        // then returns null; the elapsed-time check proves the wait.
        long t0 = System.currentTimeMillis();
        assertNull(read("askEndpoint", null, null, 1500));
        assertTrue(System.currentTimeMillis() - t0 >= 1500);
    }

    @Test
    public void updateStatementOrNoQueryRefused() throws Exception {
        // Two cases must be refused: an update statement given as the query, and no query property
        // at all (both values null); either way the cleared store must stay empty.
        String[][] cases = {{"sparql", "INSERT DATA { <http://ex/s> <http://ex/p> 1 }"}, {null, null}};
        for (String[] c : cases) {
            try {
                read("jena://adhoc", c[0], c[1], 0);
                fail("refused: " + c[1]);
            } catch (Exception expected) {
                assertEquals(0, size(context, "store"));
            }
        }
    }

    @Test
    public void requestGivesFirstResultOrNull() throws Exception {
        // With a 300 ms timeout, a request on the empty store yields null, and after the insert
        // its payload is TRUE.
        assertNull(context.getClient().request("askEndpoint", 300));
        send("insert", turtle("ex:s ex:p \"b\" ."));
        MuleMessage reply = context.getClient().request("askEndpoint", 300);
        assertEquals(Boolean.TRUE, reply.getPayload());
    }

    @Test
    public void pollingEndpointRoutesEachSolution() throws Exception {
        // Takes the first receiver registered on the store connector and checks its polling
        // frequency of 300 ms.
        JenaMessageReceiver receiver = (JenaMessageReceiver) ((AbstractJenaConnector) context.getRegistry().lookupConnector("store")).getReceivers().values().iterator().next();
        assertEquals(300, receiver.getFrequency());
        // RECEIVED is a static queue shared with other test classes, so it is emptied before
        // counting.
        Collector.RECEIVED.clear();
        send("insert", turtle("ex:s ex:p \"a\", \"b\" ."));
        Map<String, Boolean> seen = new HashMap<String, Boolean>();
        // Up to 50 polls of 100 ms each; keying the map on the literal means a solution delivered
        // more than once is counted once, and the loop ends after both "a" and "b" are seen.
        for (int i = 0; i < 50 && seen.size() < 2; i++) {
            Object payload = Collector.RECEIVED.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (payload != null) seen.put(((QuerySolution) payload).getLiteral("o").getString(), true);
        }
        assertEquals(2, seen.size());
    }
}
