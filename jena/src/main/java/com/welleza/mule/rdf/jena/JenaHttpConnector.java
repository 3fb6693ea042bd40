/*
 * Reads query results from a remote address held in url by passing it to JenaQueryHelper.execute,
 * and rejects size and every kind of update with a ConnectorException. The first executeRead runs
 * a query that is already built, once, with the endpoint's bindings and no message. The timed
 * executeRead builds its query from the endpoint and the event's message, then repeats it until it
 * gets a result that is neither null nor FALSE, or until the timeout runs out. Every execute call
 * receives url exactly as it was last set through setUrl.
 */
package com.welleza.mule.rdf.jena;

import com.hp.hpl.jena.rdf.model.Model;
import com.welleza.mule.rdf.jena.util.JenaQueryHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transport.ConnectorException;
import org.mule.config.i18n.MessageFactory;

public class JenaHttpConnector extends AbstractJenaConnector {

	private static final Log logger = LogFactory
			.getLog(JenaHttpConnector.class);

	private String url;
	
	public JenaHttpConnector(MuleContext context) {
		super(context);
	}
	
	@Override
	protected void doInitialise() throws InitialisationException {
		logger.info("doInitialize()");
	}
	@Override
	public long size() throws Exception {
		throw new ConnectorException(MessageFactory.createStaticMessage("JenaHTTPConnector does not support size()"), this);
	}
	
	

	@Override
	public Object executeRead(JenaQueryHelper query, ImmutableEndpoint endpoint)
		throws Exception
	{
		logger.info("executeRead called");
		List endpointBindings = getEndpointQueryBindings(endpoint);
		// No message is passed, so only the endpoint bindings shape this run; the polling receiver
		// reads through this form.
		return query.execute(url, endpointBindings, null);
	}

	/**
	 * Polls the query until it returns a result or the timeout runs out.
	 */
	@Override
	public MuleMessage executeRead(long timeout, MuleEvent event, ImmutableEndpoint endpoint)
		throws Exception
	{
		logger.info("executeRead called");
		List endpointBindings = getEndpointQueryBindings(endpoint);
	    // A request has no event.
	    Object eventMessage = (event == null) ? null : event.getMessage();
	    JenaQueryHelper query = getReadQuery(endpoint, eventMessage);
	    Object result;
	    
	    // A negative timeout becomes Long.MAX_VALUE, so waiting ends only when a result arrives.
	    long t0 = System.currentTimeMillis();
	    if ( timeout < 0 ) {
	    	timeout = Long.MAX_VALUE;
	    }
	    
	    while (true) {
	    	result = query.execute(url, endpointBindings, eventMessage);
	    	// FALSE counts as no result, so a boolean query that answers false keeps polling
	    	// instead of returning.
	    	if (result == Boolean.FALSE)
	    		result = null;
	    	
	    	if ( result != null ) {
	    		if (logger.isDebugEnabled() ) {
	    			logger.debug("Received: "+result);
	    		}
	    		// The result becomes the payload of a new message in the context's default
	    		// encoding.
	    		return this.getMuleMessageFactory().create(result, this.getMuleContext().getConfiguration().getDefaultEncoding());
	    	} else {
	    		// The sleep is the smaller of the polling frequency and the time left. With
	    		// frequency 1000, timeout 2500 and 2000 ms elapsed it is 500; at 2600 ms elapsed
	    		// it is -100, and the method returns null.
	    		long sleep = Math.min(getPollingFrequency(), timeout - (System.currentTimeMillis() - t0));
	
				if( sleep <= 0 ) {
		            logger.debug("Timeout");
		            return null;
		        }
				
		        if( logger.isDebugEnabled() ) {
		        	logger.debug("No results, sleeping for "+sleep);
		        }
		        
		        Thread.sleep(sleep);
	    	}
	    }
	}

	@Override
	public void executeInsert(Model model, ImmutableEndpoint endpoint)
			throws Exception {
		throw new ConnectorException(MessageFactory.createStaticMessage("JenaHTTPConnector does not support INSERT"), this);
	}

	@Override
	public void executeLoad(String path, ImmutableEndpoint endpoint)
			throws Exception {
		throw new ConnectorException(MessageFactory.createStaticMessage("JenaHTTPConnector does not support LOAD"), this);
	}

	@Override
	public void executeDelete(Model model, ImmutableEndpoint endpoint)
			throws Exception {
		throw new ConnectorException(MessageFactory.createStaticMessage("JenaHTTPConnector does not support DELETE"), this);
	}
	
	@Override
	public void executeClear(ImmutableEndpoint endpoint)
			throws Exception
	{
		throw new ConnectorException(MessageFactory.createStaticMessage("JenaHTTPConnector does not support CLEAR"), this);
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
