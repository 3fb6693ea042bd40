package com.welleza.mule.rdf.jena;

import org.mule.api.MuleException;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageDispatcher;
import org.mule.transport.AbstractMessageDispatcherFactory;

public class JenaMessageDispatcherFactory extends AbstractMessageDispatcherFactory {

	@Override
	public MessageDispatcher create(OutboundEndpoint endpoint)
			throws MuleException
	{
		String address = endpoint.getEndpointURI().getAddress();
		// An update dispatcher is used only when the address exactly equals DELETE, CLEAR,
		// INSERT or LOAD, with case counting. Any other address gets a read dispatcher.
		if (address.equals(JenaUpdateMessageDispatcher.DELETE) || 
				address.equals(JenaUpdateMessageDispatcher.LOAD) ||
				address.equals(JenaUpdateMessageDispatcher.CLEAR) ||
				address.equals(JenaUpdateMessageDispatcher.INSERT))
		{
			return new JenaUpdateMessageDispatcher(endpoint, address);
		} else {
			return new JenaMessageDispatcher(endpoint);
		}
	}
}
