/*
 * Creates a new JenaMessageRequester for each inbound endpoint, whatever its address; the
 * requester finds its connector through the endpoint.
 */
package com.welleza.mule.rdf.jena;

import org.mule.api.MuleException;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.transport.MessageRequester;
import org.mule.transport.AbstractMessageRequesterFactory;

public class JenaMessageRequesterFactory extends AbstractMessageRequesterFactory {

	@Override
	public MessageRequester create(InboundEndpoint endpoint) throws MuleException {
		return new JenaMessageRequester(endpoint);
	}

}
