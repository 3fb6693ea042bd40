/*
 * Serves synchronous requests on an inbound endpoint by passing them to the connector's timed
 * executeRead, which polls until it gets a result or the timeout runs out.
 */
package com.welleza.mule.rdf.jena;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.transport.AbstractMessageRequester;

public class JenaMessageRequester extends AbstractMessageRequester{
	private AbstractJenaConnector connector;

	public JenaMessageRequester(InboundEndpoint endpoint) {
		super(endpoint);
		this.connector = (AbstractJenaConnector) endpoint.getConnector();
	}

	@Override
	protected void doDispose() {
		// nothing to do
	}

	@Override
	protected MuleMessage doRequest(long timeout) throws Exception {
		// A plain request has no event, so the connector builds the query with no message payload.
		return doRequest(timeout, null);
	}

	protected MuleMessage doRequest(long timeout, MuleEvent event) throws Exception {
		return connector.executeRead(timeout, event, endpoint);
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
