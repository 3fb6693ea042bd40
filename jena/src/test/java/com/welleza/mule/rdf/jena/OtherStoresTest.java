package com.welleza.mule.rdf.jena;

import static com.welleza.mule.rdf.jena.JenaTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Map;

import com.hp.hpl.jena.query.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.config.ExceptionHelper;

public class OtherStoresTest {
    private static Process fuseki;
    private static MuleContext context;

    @BeforeClass
    public static void startFusekiAndMule() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed so Fuseki can
        // bind that number.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        String data = new File(OtherStoresTest.class.getResource("/data.ttl").toURI()).getPath();
        // Runs the same java executable as this JVM, with the jar path taken from the fuseki.jar
        // property; the server runs in "target" and its output and errors go to target/fuseki.log.
        fuseki = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", System.getProperty("fuseki.jar"),
            "--localhost", "--port", String.valueOf(port), "--file", data, "/ds").directory(new File("target")).redirectErrorStream(true)
            .redirectOutput(new File("target/fuseki.log")).start();
        // Tries to connect every 100 ms and rethrows on attempt 601, about a minute in total.
        for (int i = 0; ; i++) {
            try {
                new Socket("localhost", port).close();
                break;
            } catch (Exception notYet) {
                if (i == 600) throw notYet;
                Thread.sleep(100);
            }
        }
        System.setProperty("fuseki.url", "http://localhost:" + port + "/ds/sparql");
        context = start("stores-config.xml");
    }

    @AfterClass
    public static void stop() {
        // The context is still null if startup failed before Mule started.
        if (context != null) context.dispose();
        fuseki.destroy();
    }

    private Object send(String address, Object payload, String property, String value) throws Exception {
        return JenaTestSupport.send(context, address, payload, property, value, 0);
    }

    @Test
    public void urlStoreReadsMergedLocations() throws Exception {
        assertEquals(Boolean.TRUE, send("jena://merged?connector=urls", "", null, null));
    }

    @Test
    public void relationalStoreWithEitherDataSource() throws Exception {
        // Both connectors go through the same sequence: two triples inserted, one deleted,
        // schema.rdf loaded from a classpath URL (the test expects four triples then), and finally
        // cleared to zero.
        for (String connector : new String[] {"rdbRef", "rdbNested"}) {
            send("jena://CLEAR?connector=" + connector, "", null, null);
            send("jena://INSERT?connector=" + connector, turtle("ex:tom ex:name \"Tom\" . ex:s ex:p 1 ."), null, null);
            assertEquals(2, size(context, connector));
            ResultSet names = (ResultSet) send("jena://names?connector=" + connector, "", null, null);
            assertEquals("Tom", names.nextSolution().getLiteral("n").getString());
            send("jena://DELETE?connector=" + connector, turtle("ex:s ex:p 1 ."), null, null);
            assertEquals(1, size(context, connector));
            send("jena://LOAD?connector=" + connector, getClass().getResource("/schema.rdf").toString(), null, null);
            assertEquals(4, size(context, connector));
            send("jena://CLEAR?connector=" + connector, "", null, null);
            assertEquals(0, size(context, connector));
        }
    }

    @Test
    public void transactedUpdateCommitted() throws Exception {
        send("jena://CLEAR?connector=rdbRef", "", null, null);
        // The count of 1 in rdbRef after the txInsert flow shows that the transacted insert was
        // committed.
        send("txInsert", turtle("ex:tom ex:name \"Tom\" ."), null, null);
        assertEquals(1, size(context, "rdbRef"));
    }

    @Test
    public void sqlErrorShowsStateAndCode() throws Exception {
        try {
            ((AbstractJenaDBConnector) context.getRegistry().lookupConnector("rdbRef")).getDataSource()
                .getConnection().createStatement().executeQuery("SELECT x FROM nowhere");
            fail("no such table");
        } catch (SQLException e) {
            Map<?, ?> info = ExceptionHelper.getExceptionInfo(e);
            assertEquals(e.getSQLState(), info.get("SQL State"));
            assertEquals(e.getErrorCode(), info.get("SQL Code"));
        }
    }

    @Test
    public void remoteSparqlEndpointWithBindings() throws Exception {
        ResultSet names = (ResultSet) send("jena://byType?connector=remote", "", null, null);
        assertEquals("Tom", names.nextSolution().getLiteral("n").getString());
        assertFalse(((ResultSet) send("jena://byType?connector=remote", "", "type", "http://ex/Dog")).hasNext());
        assertEquals(Boolean.TRUE, send("jena://named?connector=remote", "", null, null));
        assertNull(send("jena://named?connector=remote", "", "n", "Jerry"));
        assertEquals(Boolean.TRUE, context.getClient().request("jena://named?connector=remote", 0).getPayload());
    }

    @Test
    public void remoteSparqlEndpointRefusesSizeAndUpdates() throws Exception {
        for (String action : new String[] {"INSERT", "DELETE", "LOAD", "CLEAR"}) {
            try {
                // LOAD is given a String and the other actions an empty model, matching what each
                // action takes; the root cause must name the refused action.
                send("jena://" + action + "?connector=remote", action.equals("LOAD") ? "x" : turtle(""), null, null);
                fail(action);
            } catch (Exception e) {
                assertTrue(ExceptionHelper.getRootException(e).getMessage().contains("does not support " + action));
            }
        }
        try {
            size(context, "remote");
            fail("size");
        } catch (Exception e) {
            // A remote endpoint cannot count its triples, so size() throws an exception whose
            // message names it.
            assertTrue(e.getMessage().contains("size()"));
        }
    }
}
