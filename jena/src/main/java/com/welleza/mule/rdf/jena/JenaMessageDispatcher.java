/*
 * Handles outbound sends that are not updates by running a read through the endpoint's connector
 * and returning its result as the reply. A dispatch, which expects no reply, only logs, so a
 * one-way event runs no query.
 */
package com.welleza.mule.rdf.jena;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.transport.AbstractMessageDispatcher;

public class JenaMessageDispatcher extends AbstractMessageDispatcher{
	private AbstractJenaConnector connector;
	private static final Log logger = LogFactory.getLog(JenaMessageDispatcher.class);


	public JenaMessageDispatcher(OutboundEndpoint endpoint) {
		super(endpoint);
		// The cast requires the endpoint's connector to be an AbstractJenaConnector.
		this.connector = (AbstractJenaConnector) endpoint.getConnector();
	}

	@Override
	protected void doDispose() {
		// nothing to do
	}

	@Override
	protected void doDispatch(MuleEvent event) throws Exception {
		logger.info("doDispatch");
	}

	@Override
	protected MuleMessage doSend(MuleEvent event) throws Exception {
		logger.info("doSend");
		// The event's timeout bounds the polling in executeRead, and a null return means no result
		// arrived within it.
		return connector.executeRead(event.getTimeout(), event, endpoint);
	}

	@Override
	protected void doConnect() throws Exception {
		// nothing to do
	}

	@Override
	protected void doDisconnect() throws Exception {
		// nothing to do
	}

}
