/*
 * Provides the base of a Mule transport connector for Jena RDF stores. It works out which SPARQL
 * read query applies to an endpoint, keeps the polling frequency and a keyed map of preconfigured
 * queries, and declares the read, load, insert, delete, clear and size operations that subclasses
 * implement. createReceiver settles the polling frequency and checks the query before the service
 * descriptor builds the receiver. Update operations in subclasses call updateListener, so an
 * attached ConnectorListener records when the store last changed. The lifecycle hooks here do
 * nothing beyond a debug log on connect.
 */
package com.welleza.mule.rdf.jena;

import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.welleza.mule.rdf.jena.util.JenaQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.transport.MessageReceiver;
import org.mule.config.ExceptionHelper;
import org.mule.transport.AbstractConnector;

public abstract class AbstractJenaConnector extends AbstractConnector {

    /**
     * Runs once when the class loads, so Mule's ExceptionHelper can read SQL exceptions for every
     * subclass, including database-backed ones.
     */
    static
    {
        // Register an exception reader for SQLExceptions
        ExceptionHelper.registerExceptionReader(new SQLExceptionReader());
    }
    public static final String JENA = "jena";
    public static final String PROPERTY_POLLING_FREQUENCY = "pollingFrequency";
    public static final long DEFAULT_POLLING_FREQUENCY = 1000L; // 1 second


    /**
     * How often a JENA node is polled for messages
     */
    protected long pollingFrequency = 0;

    /**
     * Keyed by endpoint address when used by getReadQuery. It stays null until setQueries is
     * called, and getReadQuery and getQueries both allow for that null.
     */
    protected Map<String, JenaQueryHelper> mapQueries;
    /**
     * Optional; when it is null, updateListener does nothing.
     */
    protected ConnectorListener listener = null;

    public AbstractJenaConnector(MuleContext context)
    {
        super(context);
    }

    /**
     * An endpoint property "pollingFrequency" is parsed as a long and overrides the current value.
     * For example, "500" sets 500 ms, while "0" or "-3" falls back to 1000 ms. The getReadQuery
     * call runs with no message, so an endpoint whose query would only come from the message fails
     * here with IllegalArgumentException.
     */
    public MessageReceiver createReceiver(FlowConstruct flowConstruct, InboundEndpoint endpoint) throws Exception {

        Map props = endpoint.getProperties();
        if (props != null)
        {
            String tempPolling = (String) props.get(PROPERTY_POLLING_FREQUENCY);
            if (tempPolling != null)
            {
                pollingFrequency = Long.parseLong(tempPolling);
            }
        }
        if (getPollingFrequency() <= 0)
        {
            pollingFrequency = DEFAULT_POLLING_FREQUENCY;
        }
        getReadQuery(endpoint, null);
        return getServiceDescriptor().createMessageReceiver(this, flowConstruct, endpoint);
    }

    /**
     * Looks in a fixed order: the endpoint's "sparql" property, then mapQueries under the endpoint
     * address, then a "sparql" header or payload value of the message. The first one found wins.
     * If there is none, or the query is not ASK, CONSTRUCT, SELECT or DESCRIBE, it throws
     * IllegalArgumentException. Only a parse failure of the endpoint property is rewrapped with a
     * "SPARQL query parse error" message.
     */
    public JenaQueryHelper getReadQuery(ImmutableEndpoint endpoint, Object message)
    {
        JenaQueryHelper helper = null;

        String queryPropertyValue;

        // first try for query on endpoint
        if ((queryPropertyValue = (String)endpoint.getProperty("sparql")) != null)
        {
            try
            {
                helper = new JenaQueryHelper(Syntax.syntaxSPARQL);
                helper.setQueryString(queryPropertyValue);
            }
            catch (QueryException ex)
            {
                throw new IllegalArgumentException("SPARQL query parse error: "+ex.getMessage());
            }
        }
        else  // second look for query through url
        {
            // The address part of the endpoint URI is the key that setQueries entries must match.
            String key = endpoint.getEndpointURI().getAddress();
            if (mapQueries != null)
            {
                helper = mapQueries.get(key);
            }
            // thirdly look for query in message
            if ((helper == null)  && (message != null))
            {
                String queryString = JenaQueryHelper.getPropertyFromHeaderOrPayload("sparql", message);
                if (queryString != null)
                {
                    helper = new JenaQueryHelper(Syntax.syntaxSPARQL);
                    helper.setQueryString(queryString);
                }
            }
        }

        if (helper == null)
        {
            throw new IllegalArgumentException("Connector does not have a bound SPARQL query");
        }
        // Rejects update-style queries, since callers of a read expect a boolean, model or result
        // set.
        if (!helper.getJenaQuery().isAskType()
            && !helper.getJenaQuery().isConstructType()
            && !helper.getJenaQuery().isSelectType()
            && !helper.getJenaQuery().isDescribeType())
        {
            throw new IllegalArgumentException("SPARQL read statement should be an ask, construct, describe or select");
        }
        return helper;
    }

    /**
     * Returns the raw "bindings" endpoint property cast to List. It returns null when the
     * endpoint, its properties or the property itself is missing; executeQuery passes this
     * straight to the query helper.
     */
    public List getEndpointQueryBindings(ImmutableEndpoint endpoint)
    {
        List endpointBindings = null;
        if ((endpoint != null) && (endpoint.getProperties() != null))
        {
            endpointBindings  = (List) endpoint.getProperties().get("bindings");
        }
        return endpointBindings;
    }

    /**
     * The polling read used by message requesters. The timeout is in milliseconds and the event
     * may be null.
     */
    public abstract MuleMessage executeRead(long timeout, MuleEvent event, ImmutableEndpoint endpoint) throws Exception;

	/**
	 * The single-shot read, returning the query's raw result.
	 */
	public abstract Object executeRead(JenaQueryHelper query, ImmutableEndpoint endpoint) throws Exception;

	public abstract void executeLoad(String path, ImmutableEndpoint endpoint) throws Exception;

	public abstract void executeInsert(Model model, ImmutableEndpoint endpoint) throws Exception;

	public abstract void executeDelete(Model model, ImmutableEndpoint endpoint) throws Exception;

    public abstract void executeClear(ImmutableEndpoint endpoint) throws Exception;

    public abstract long size() throws Exception;

    protected void doDispose() {
    }

    protected void doInitialise() throws InitialisationException {
    }

    protected void doConnect() throws Exception {
        logger.debug("AbstractJenaConnector "+getName()+" doConnect()");
    }

    protected void doDisconnect() throws Exception {
    }

    protected void doStart() throws MuleException {
    }

    protected void doStop() throws MuleException
    {
    }

    public String getProtocol() {
        return JENA;
    }

    public long getPollingFrequency() {
        return pollingFrequency;
    }

    public void setPollingFrequency(long pollingFrequency) {
        this.pollingFrequency = pollingFrequency;
    }

    public void setConnectorListener(ConnectorListener listener) {
        this.listener = listener;
    }
    
    public ConnectorListener getConnectorListener() {
    	return this.listener;
    }
    
    /**
     * Subclasses call this after each successful update step, so the listener's timestamp reflects
     * the last change.
     */
    protected void updateListener() {
    	if(listener != null)
    		listener.repositoryUpdated();
    }

    /**
     * {@code <jena:query key='url' queryHelper='query'/> }
     * The key can be any String, but will probably be set to the endpoint URI
     */
    public List<QueryMapEntry> getQueries() {
        // Builds a new list on each call from the map entries, in HashMap order. It returns null,
        // not an empty list, when no queries were ever set.
        if (mapQueries == null) return null;
        ArrayList<QueryMapEntry> result = new ArrayList<QueryMapEntry>();
        Iterator<Map.Entry<String, JenaQueryHelper>> i = mapQueries.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry<String, JenaQueryHelper> entry = i.next();
            result.add(new QueryMapEntry(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Replaces any earlier map. If two entries share a key, the later one in the list wins.
     */
    public void setQueries(List<QueryMapEntry> queries) {
        mapQueries = new HashMap<String, JenaQueryHelper>();
        for (int i=0; i<queries.size(); i++)
        {
            QueryMapEntry entry = queries.get(i);
            mapQueries.put(entry.getKey(), entry.getQueryHelper());
        }
    }

    /**
     * A bean for configuration. The public no-argument constructor and setters let the XML config
     * build entries, while getQueries uses the protected constructor.
     */
    public static class QueryMapEntry
    {
        private JenaQueryHelper queryHelper;
        private String key;
        public QueryMapEntry()
        {}
        protected QueryMapEntry(String key, JenaQueryHelper queryHelper)
        {
            this.key = key;
            this.queryHelper = queryHelper;
        }

        public JenaQueryHelper getQueryHelper() {
            return queryHelper;
        }

        public void setQueryHelper(JenaQueryHelper queryHelper) {
            this.queryHelper = queryHelper;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

}
