/*
 * Polls an RDF source and routes what it finds. getMessages runs the read query built at
 * construction and turns a ResultSet into one entry per solution, or wraps any other result as a
 * single entry. processMessage turns each entry into a Mule message and routes it. The query is
 * built once with no message, so every poll repeats the same query with the endpoint's bindings.
 * Messages are not received inside a transaction, but a transaction already bound to the thread is
 * used for routing and is marked for rollback if routing fails.
 */
package com.welleza.mule.rdf.jena;

import com.hp.hpl.jena.query.ResultSet;
import com.welleza.mule.rdf.jena.util.JenaQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.service.Service;
import org.mule.api.transaction.Transaction;
import org.mule.api.transport.Connector;
import org.mule.transaction.TransactionCoordination;
import org.mule.transport.ConnectException;
import org.mule.transport.TransactedPollingMessageReceiver;

public class JenaMessageReceiver extends TransactedPollingMessageReceiver {

	private static final Log logger = LogFactory.getLog(JenaMessageReceiver.class);
	protected AbstractJenaConnector connector;
	protected JenaQueryHelper query;

	public JenaMessageReceiver(Connector connector, Service service, InboundEndpoint endpoint)
			throws CreateException
	{
		super(connector, service, endpoint);
		logger.info("Created JenaMessageReceiver");
		// The connector's polling frequency is copied here, so changing it later does not change
		// this receiver's interval.
		setFrequency(((AbstractJenaConnector) connector).getPollingFrequency());
		setReceiveMessagesInTransaction(false);
		this.connector = (AbstractJenaConnector)connector;
		this.query = this.connector.getReadQuery(endpoint, null);
	}

	@Override
	protected void doDispose() {
		// nothing to do
	}

	@Override
	protected void doConnect() throws Exception {
		// nothing to do
	}

	@Override
	protected void doDisconnect() throws ConnectException {
		// nothing to do
	}
	

	@Override
	public void processMessage(Object message)
		throws Exception
	{
	    logger.info("processsMessage(): "+message);

		Transaction tx = TransactionCoordination.getInstance().getTransaction();
	    try {
		    MuleMessage umoMessage = this.connector.getMuleMessageFactory().create(message, this.connector.getMuleContext().getConfiguration().getDefaultEncoding());
	        routeMessage(umoMessage, tx);

		} catch (Exception ex) {
	        // Marking the transaction rollback-only before rethrowing stops a failed route from
	        // being committed.
	        if (tx != null) tx.setRollbackOnly();
			throw ex;
	    } finally {
	        if (endpoint.getMuleContext().getTransactionManager() == null && tx == null) {
	            // do nothing for now
	        }
	    }
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public List getMessages() throws Exception {
		logger.info("getMessages()");

		Object queryResult = connector.executeRead(query, endpoint);
		// Both null and FALSE mean this poll yields no messages.
		if (queryResult == null){
			return null;
		}
		else if (queryResult == Boolean.FALSE) {
			return null;
		} else {
			ArrayList retList = new ArrayList();
			if( queryResult instanceof ResultSet) {
				ResultSet result = (ResultSet) queryResult;
				// This loop drains the ResultSet, so three solutions give a list of three
				// QuerySolution entries, and each is routed on its own.
				while (result.hasNext()) {
					retList.add(result.nextSolution());
				}
				return retList;
			}
			else {
				retList.add(queryResult);
				return retList;
			}
		}
	}
}
