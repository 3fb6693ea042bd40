/*
 * Implements the connector operations on a Jena Model reached through a ConnectionWrapper that
 * subclasses create. getConnection caches one wrapper and replaces it once it reports closed. Each
 * operation pairs getConnection with cleanupConnection in a finally block; cleanup does nothing
 * here but can be overridden. Reads run the query through executeQuery and, in the event-driven
 * form, poll until a result arrives or the timeout passes. Updates go through executeUpdate, which
 * takes the model's write lock, wraps the change in a model transaction when supported, dispatches
 * to overridable add, load, delete and clear hooks, and notifies the listener.
 */
package com.welleza.mule.rdf.jena;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.util.FileManager;
import com.welleza.mule.rdf.jena.util.JenaQueryHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.ConnectException;

/**
 * Base class for in-memory and stand-alone triple stores, that all map their behavior onto Jena API calls
 */
public abstract class AbstractJenaModelConnector extends AbstractJenaConnector {

	private static final Log logger = LogFactory.getLog(AbstractJenaModelConnector.class);
    /**
     * The wrapper cached by getConnection and shared by all callers. doStop closes it.
     */
    protected ConnectionWrapper conn = null;

    public AbstractJenaModelConnector(MuleContext context)
    {
        super(context);
    }

    /**
     * The read and update models may be separate objects or the same one. JenaFileConnector
     * returns one model for both.
     */
    public interface ConnectionWrapper {
    	public Model getReadModel();
    	public Model getUpdateModel();
    	public boolean isOpen();
    	public void close() throws Exception;
    }
    
    /**
     * Counts the statements in the read model.
     */
    public long size() throws Exception {
    	ConnectionWrapper conn = getConnection();
    	try {
    		return conn.getReadModel().size();
    	} finally {
    		cleanupConnection(conn);
    	}
    }

    /**
     * Closes the cached wrapper and wraps any failure in a DefaultMuleException. The field is not
     * cleared, so a later getConnection builds a new wrapper once isOpen reports false.
     */
    public void doStop() throws MuleException {
        if (conn != null) {
        	logger.debug("Closing connector "+getName()+" on stop");
            try {
                conn.close();
            } catch (Exception e) {
                throw new DefaultMuleException(e);
            }
        }
    }

    public abstract ConnectionWrapper createConnection() throws Exception;

    /**
     * Synchronized so that two threads finding no open wrapper don't each create one and overwrite
     * the other.
     */
    public synchronized ConnectionWrapper getConnection() throws Exception {
        if (conn == null || !conn.isOpen()) {
        	logger.debug("Need to create new Jena Model connection");
            conn = createConnection();
        } else {
        	logger.debug("Returning existing Jena Model connection");
        }
        return conn;
    }

    /**
     * Nothing to release, because the cached wrapper is meant to stay open across operations until
     * doStop.
     */
    protected void cleanupConnection(ConnectionWrapper conn) throws Exception {
        // do nothing
    }

    /**
     * Polls the model until the query returns a non-null result or the timeout, in milliseconds,
     * runs out. In the second case it returns null.
     */
    public MuleMessage executeRead(long timeout, MuleEvent event, ImmutableEndpoint endpoint) throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Perform read with a timeout of "+timeout);
        }

        // The event's message is the third place getReadQuery looks for a query.
        JenaQueryHelper query = getReadQuery(endpoint, (event==null)?null:event.getMessage());
        long t0 = System.currentTimeMillis();
        ConnectionWrapper conn = null;
        try {
            conn = getConnection();
            Model model = conn.getReadModel();
            Object result;

            // A negative timeout means wait indefinitely. Long.MAX_VALUE minus the elapsed time
            // never goes down to zero in practice.
            if (timeout < 0)
            {
                timeout = Long.MAX_VALUE;
            }

            while (true)
            {
               // The query runs again on each pass, so changes made to the model by other
               // operations between sleeps are seen.
               result = executeQuery(model, query, endpoint, (event != null) ? event.getMessage() : null);
               // A false ASK answer counts as no result, so polling continues instead of returning
               // false.
               if (result == Boolean.FALSE)
               {
                   if (logger.isDebugEnabled()) logger.debug("False ASK result, ignorning");
                   result = null;
               }
               if (result != null)
               {
                   if (logger.isDebugEnabled())
                   {
                       logger.debug("Received: "+result);
                   }
                   // Wraps the result in a Mule message using the configured default encoding.
                   return getMuleMessageFactory().create(result, getMuleContext().getConfiguration().getDefaultEncoding());
               }
               // The sleep is the polling frequency, cut to the time left. For example, with a
               // frequency of 1000 and a timeout of 2500, after 1800 ms elapsed it sleeps 700.
               // After 2500 ms the value is 0 and the method returns null.
               long sleep = Math.min(getPollingFrequency(), timeout - (System.currentTimeMillis()-t0));
               if (sleep <= 0)
               {
                   logger.debug("Timeout");
                   return null;
               }
               if (logger.isDebugEnabled()) {
            	   logger.debug("No results, sleeping for "+sleep);
               }
               Thread.sleep(sleep);
           }
		} finally {
			if (conn != null) {
				cleanupConnection(conn);
			}
		}
    }

	/**
	 * Passes the endpoint's bindings list and the message to the query helper, which works out the
	 * result type.
	 */
	protected Object executeQuery(Model model, JenaQueryHelper query,
			ImmutableEndpoint endpoint, Object message) throws Exception {
        List endpointBindings = getEndpointQueryBindings(endpoint);
        if (logger.isDebugEnabled()) {
        	logger.debug(model.size() + " triples in model prior to executing query");
        }
        return query.execute(model, endpointBindings, message);
	}

	/**
	 * Runs the query once with no message and returns the raw result, which may be a false ASK
	 * answer or null. Any failure, including a query error, is rethrown wrapped in a
	 * ConnectException.
	 */
	public Object executeRead(JenaQueryHelper query, ImmutableEndpoint endpoint)
			throws Exception {
        ConnectionWrapper conn = null;
        try {
        	conn = getConnection();
        	Model model = conn.getReadModel();
        	return executeQuery(model, query, endpoint, null);
        } catch (Exception e) {
            throw new ConnectException(e, this);
        } finally {
            if (conn != null)
            {
                cleanupConnection(conn);
            }
        }
	}
	
	/**
	 * Each of these four public update methods maps to one UpdateAction and shares executeUpdate's
	 * locking, transaction and cleanup.
	 */
	public void executeLoad(String path, ImmutableEndpoint endpoint) throws Exception {
		executeUpdate(JenaUpdateMessageDispatcher.UpdateAction.load, path, endpoint);
	}

	public void executeInsert(Model model, ImmutableEndpoint endpoint) throws Exception {
		executeUpdate(JenaUpdateMessageDispatcher.UpdateAction.insert, model, endpoint);
	}
	
	public void executeDelete(Model model, ImmutableEndpoint endpoint) throws Exception {
		executeUpdate(JenaUpdateMessageDispatcher.UpdateAction.delete, model, endpoint);
	}

	public void executeClear(ImmutableEndpoint endpoint)  throws Exception {
		executeUpdate(JenaUpdateMessageDispatcher.UpdateAction.clear, null, endpoint);
	}
	
	/**
	 * Checked before begin, commit and abort. JenaFileConnector overrides it to switch
	 * transactions off.
	 */
	protected boolean supportsTransactions(Model model) {
		return model.supportsTransactions();
	}

	/**
	 * The input's type depends on the action. Insert and delete take a Model, load takes a path
	 * String, and clear ignores it. An unrecognised action changes nothing but is still committed.
	 */
	protected void executeUpdate(JenaUpdateMessageDispatcher.UpdateAction action, Object input, ImmutableEndpoint endpoint)
            throws Exception
    {
		ConnectionWrapper conn = null;
		try {
			conn = getConnection();
			// determine if we need to make an internal transaction around update operations
			Model targetModel = conn.getUpdateModel();
			try {
				// Passing false asks for the write lock, so concurrent updates to this model are
				// serialised. The finally block below releases it on every path.
				targetModel.enterCriticalSection(false);
				if(supportsTransactions(targetModel)) {
                    logger.debug("Starting the transaction");
					// Begins a model transaction so that a failure in the action can be undone by
					// abort below.
					targetModel.begin();
				}
				if (action == JenaUpdateMessageDispatcher.UpdateAction.insert)
				{
					Model inputModel = (Model)input;
					if (logger.isDebugEnabled())
					{
						logger.debug("Adding "+inputModel.size()+" triples to model of size: "+targetModel.size());
					}
					// Notifies the listener only after the hook returns without throwing.
					addToModel(targetModel, inputModel);
					updateListener();
					
					if (logger.isDebugEnabled()) {
						logger.debug("Triples after add: "+conn.getUpdateModel().size());
					}
				} else if (action == JenaUpdateMessageDispatcher.UpdateAction.load) {
					String path = (String)input;
					if (logger.isDebugEnabled())
					{
						logger.debug("Loading RDF from "+path +" into model of size "+targetModel.size());
					}
					// path is handed to loadIntoModel, which reads it through Jena's FileManager.
					loadIntoModel(targetModel, path);
					updateListener();
					
					if (logger.isDebugEnabled()) {
						logger.debug("Triples after load: "+conn.getUpdateModel().size());
					}
				} else if (action == JenaUpdateMessageDispatcher.UpdateAction.delete) {
					Model inputModel = (Model)input;
					if (logger.isDebugEnabled())
					{
						logger.debug("Deleting"+inputModel.size()+" triples from model of size "+targetModel.size());
					}
					// Every statement of inputModel is removed from the target.
					deleteFromModel(targetModel, inputModel);
					updateListener();
					
					if (logger.isDebugEnabled()) {
						logger.debug("Triples after delete: "+conn.getUpdateModel().size());
					}
				} else if (action == JenaUpdateMessageDispatcher.UpdateAction.clear) {
					if (logger.isDebugEnabled())
					{
						logger.debug("Clearing all triples from model of size: "+targetModel.size());
					}
					// Removes every statement from the target model.
					clearModel(targetModel);
					updateListener();
					
					if (logger.isDebugEnabled()) {
						logger.debug("Triples after clear: "+targetModel.size());
					}
				}
				// Skips commit when the action left the model closed.
				if (!targetModel.isClosed() && supportsTransactions(targetModel)) {
                    logger.debug("Committing the transaction");
					targetModel.commit();
				}
			} catch (Exception e) {
				// Any exception from the actions aborts the transaction where supported, then
				// propagates unchanged.
				if (supportsTransactions(targetModel)) {
                    logger.debug("Rolling back the transaction", e);
					targetModel.abort();
				}
				throw e;
			} finally {
				targetModel.leaveCriticalSection();
			}
		} finally  {
			if (conn != null) {
				cleanupConnection(conn);
			}
		}
    }

	protected void addToModel(Model targetModel, Model inputModel) throws Exception {
		targetModel.add(inputModel);
	}
	
	protected void loadIntoModel(Model targetModel, String path) throws Exception {
		// ignore redefinition-of-ID warnings
		RDFReader reader = targetModel.getReader();
		reader.setProperty("WARN_REDEFINITION_OF_ID", "EM_IGNORE");
		// FileManager resolves the path or URL and guesses the RDF syntax from its extension,
		// adding the statements to targetModel.
		FileManager.get().readModel(targetModel, path);
	}

	protected void deleteFromModel(Model targetModel, Model inputModel) throws Exception {
		// The statements are collected into a list before removal. Statements absent from the
		// target leave it unchanged.
		List stmts = inputModel.listStatements().toList();
		targetModel.remove(stmts);
	}
	
	protected void clearModel(Model targetModel) throws Exception {
		targetModel.removeAll();
	}
}
