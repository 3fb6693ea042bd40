/*
 * Registers, for each element name in the jena XML namespace, the Spring bean definition parser
 * that builds it. Spring calls init before any element is parsed. init first registers the query,
 * binding, rdfData, location and reasoner parsers, then calls three helpers that register
 * connectors and endpoints, filters and transformers. The nested helper parsers do not create
 * standalone beans: they attach each child element to its enclosing bean as a property, a
 * collection entry or a map entry, so repeated child elements accumulate.
 */
package com.welleza.mule.rdf.jena.config;

import com.hp.hpl.jena.query.Syntax;
import com.welleza.mule.rdf.config.QueryTextDefinitionParser;
import com.welleza.mule.rdf.jena.AbstractJenaConnector;
import com.welleza.mule.rdf.jena.ConnectorListener;
import com.welleza.mule.rdf.jena.JenaFileConnector;
import com.welleza.mule.rdf.jena.JenaHttpConnector;
import com.welleza.mule.rdf.jena.JenaRDBConnector;
import com.welleza.mule.rdf.jena.JenaTransactionFactory;
import com.welleza.mule.rdf.jena.JenaURLConnector;
import com.welleza.mule.rdf.jena.common.IncrementalJenaReasoner;
import com.welleza.mule.rdf.jena.common.RDFData;
import com.welleza.mule.rdf.jena.filters.ConsistencyFilter;
import com.welleza.mule.rdf.jena.filters.InconsistencyFilter;
import com.welleza.mule.rdf.jena.filters.SPARQLFilter;
import com.welleza.mule.rdf.jena.transformers.JenaInfModelToModel;
import com.welleza.mule.rdf.jena.transformers.JenaModelToRDF;
import com.welleza.mule.rdf.jena.transformers.RDFToJenaModel;
import com.welleza.mule.rdf.jena.transformers.ReasoningTransformer;
import com.welleza.mule.rdf.jena.transformers.SPARQLTransformer;
import com.welleza.mule.rdf.jena.util.JenaQueryBinding;
import com.welleza.mule.rdf.jena.util.JenaQueryHelper;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.assembly.BeanAssembler;
import org.mule.config.spring.parsers.collection.ChildListEntryDefinitionParser;
import org.mule.config.spring.parsers.collection.ChildSingletonMapDefinitionParser;
import org.mule.config.spring.parsers.delegate.AbstractSingleParentFamilyDefinitionParser;
import org.mule.config.spring.parsers.delegate.ParentContextDefinitionParser;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser;
import org.mule.config.spring.parsers.generic.ParentDefinitionParser;
import org.mule.config.spring.parsers.processors.AddAttribute;
import org.mule.config.spring.parsers.specific.FilterDefinitionParser;
import org.mule.config.spring.parsers.specific.MessageProcessorDefinitionParser;
import org.mule.config.spring.parsers.specific.ObjectFactoryWrapper;
import org.mule.config.spring.parsers.specific.TransactionDefinitionParser;
import org.mule.config.spring.parsers.specific.endpoint.TransportEndpointDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class JenaNamespaceHandler extends AbstractMuleNamespaceHandler {

	/**
	 * queryKey is the single address attribute of standard jena endpoints.
	 * registerConnectorParsers aliases it to path, so its value becomes the endpoint address path.
	 */
	public static final String QUERY_KEY				= "queryKey";
	public static final String[] ADDRESS_ATTRIBUTES 	= {QUERY_KEY};
	/**
	 * updateAction does the same job for outbound-update-endpoint elements and is also aliased to
	 * path.
	 */
	public static final String UPDATE_ACTION			= "updateAction";
	public static final String[] UPDATE_ADDRESS_ATTRIBUTES = {UPDATE_ACTION};
	
	public void init() {
		
		// Parser for Jena queries
		this.registerBeanDefinitionParser("query-text",
                new QueryTextDefinitionParser(false));

		// Parser for SPARQL query class
		this.registerBeanDefinitionParser("sparql",
			new SPARQLChildDefinitionParser());
		
		// The parser for a binding depends on its parent element. Inside sparql, each binding
		// becomes a JenaQueryBinding appended to the query helper's bindings collection. Anywhere
		// else, the nested parser files the bindings under the key "bindings" in the parent's
		// properties map.
		this.registerMuleBeanDefinitionParser(
				"binding",
				new ParentContextDefinitionParser("sparql", new BindingListDefinitionParser("bindings"))
				.otherwise(new NestedBindingListDefinitionParser("properties", "bindings")));

		// Each orphan parser built with true as its second argument defines a top-level singleton
		// bean of the given class.
		this.registerBeanDefinitionParser("connectorListener",
			new MuleOrphanDefinitionParser(ConnectorListener.class, true));
		
		this.registerBeanDefinitionParser("rdfData",
				new MuleOrphanDefinitionParser(RDFData.class, true));
		
		// Each location child appends its path attribute to the enclosing bean's location list.
		// For rdfData, setLocations later resolves each entry to a URL and logs and skips any
		// entry it cannot resolve.
		this.registerMuleBeanDefinitionParser("location", new ChildListEntryDefinitionParser("location", "path"));	
	
		// The reasoner's reasonerType attribute must be one of the ReasonerConfig names or be
		// omitted.
		this.registerBeanDefinitionParser("reasoner",
				new MuleOrphanDefinitionParser(IncrementalJenaReasoner.class, true));
		
		// Register all the available connectors
		this.registerConnectorParsers();
		
		// Register all available filters
		this.registerFilterParsers();
		
		// Register all available transformers
		this.registerTransformerParsers();
	}
	
	//Helper
	private void registerConnectorParsers() {
		// Registers the standard inbound, outbound and global jena endpoints with queryKey as the
		// address attribute, so for example queryKey="people" becomes the endpoint path.
		this.registerStandardTransportEndpoints("jena", ADDRESS_ATTRIBUTES).addAlias(QUERY_KEY, "path");  
		this.registerConnectorDefinitionParser(AbstractJenaConnector.class); 
		
    	// create new parser for Jena outbound update endpoints, implying they will write other data models (update requests).
    	final TransportEndpointDefinitionParser outboundEndpointParser = 
    		new TransportEndpointDefinitionParser("jena", false, this.getOutboundEndpointFactoryBeanClass(), JenaNamespaceHandler.UPDATE_ADDRESS_ATTRIBUTES, new String[0]);
		// The false argument marks this as a plain protocol endpoint rather than a meta endpoint.
		// It takes updateAction as its address attribute and declares no extra properties, and the
		// alias makes updateAction the path of the outbound endpoint.
		outboundEndpointParser.addAlias(UPDATE_ACTION, "path");
		this.registerBeanDefinitionParser("outbound-update-endpoint", outboundEndpointParser);
		
		// Jena RDB Connector
		this.registerBeanDefinitionParser("rdb-connector",
			new MuleOrphanDefinitionParser(
						JenaRDBConnector.class, true));
		// A nested dataSource is wrapped as an object factory and injected through the parent's
		// dataSourceFactory property.
		this.registerBeanDefinitionParser("dataSource",
			new ObjectFactoryWrapper("dataSourceFactory"));
		// extractors creates no bean of its own; its attributes are applied to the enclosing bean.
		this.registerBeanDefinitionParser("extractors",
			new ParentDefinitionParser());
		// Transaction elements build their transaction configuration with JenaTransactionFactory.
		this.registerBeanDefinitionParser("transaction",
			new TransactionDefinitionParser(JenaTransactionFactory.class));

		// Jena HTTP Connector
		this.registerBeanDefinitionParser("http-connector",
			new MuleOrphanDefinitionParser(
					JenaHttpConnector.class, true));
		
		// Jena FILE Connector
		this.registerBeanDefinitionParser("file-connector",
			new MuleOrphanDefinitionParser(
					JenaFileConnector.class, true));
		
		// Jena URL Connector
		this.registerBeanDefinitionParser("url-connector",
			new MuleOrphanDefinitionParser(
					JenaURLConnector.class, true));
		
		// Each query-entry becomes a QueryMapEntry appended to the parent's query collection.
		this.registerBeanDefinitionParser("query-entry",
	        new QueryMapEntryListDefinitionParser("query"));	

		// Each rdf-location becomes a UrlEntry appended to the parent's location collection.
		this.registerBeanDefinitionParser("rdf-location",
		    	new UrlDefinitionParser("location"));	
	}
	
	/**
	 * Registers filter definition parsers
	 */
	private void registerFilterParsers() {
		// Consistency Filter
		this.registerBeanDefinitionParser("consistency-filter",
			new FilterDefinitionParser(ConsistencyFilter.class));
		
		// Inconsistency Filter
		this.registerBeanDefinitionParser("inconsistency-filter",
			new FilterDefinitionParser(InconsistencyFilter.class));
		
		// sparql filter
		this.registerBeanDefinitionParser("sparql-filter",
				new FilterDefinitionParser(SPARQLFilter.class));
	}
	
	/**
	 * Registers transformer definition parsers
	 */
	private void registerTransformerParsers() {
		// RDF-to-Jena transformer
		this.registerBeanDefinitionParser("rdf-to-jena-transformer",
			new MessageProcessorDefinitionParser(RDFToJenaModel.class));
		
		// Jena-to-rdf transformer
		this.registerBeanDefinitionParser("jena-to-rdf-transformer",
			new MessageProcessorDefinitionParser(JenaModelToRDF.class));
		
		// reasoning transformer
		this.registerBeanDefinitionParser("reasoning-transformer",
			new MessageProcessorDefinitionParser(ReasoningTransformer.class));
		
		// sparql transformer
		this.registerBeanDefinitionParser("sparql-transformer",
			new MessageProcessorDefinitionParser(SPARQLTransformer.class));
		
		// InfModel-to-Model transformer
		this.registerBeanDefinitionParser("inf-model-to-model-transformer",
			new MessageProcessorDefinitionParser(JenaInfModelToModel.class));
	}
	
	////////////////Helper Classes//////////////////////////////////////////////////////////////
	
	public static class SPARQLChildDefinitionParser extends ChildDefinitionParser
	{
	    /**
	     * Builds a JenaQueryHelper from a sparql element and sets it on the enclosing bean's
	     * queryHelper property.
	     */
	    public SPARQLChildDefinitionParser()
	    {
	        super("queryHelper", JenaQueryHelper.class);
	        // The element's query attribute is written to the helper's queryString property.
	        addAlias("query", "queryString");
	    }

	    @Override
	    protected void postProcess(final ParserContext context, final BeanAssembler assembler, final Element element)
	    {
	        // SPARQL syntax is always added as a constructor argument, whatever the element's
	        // attributes say, and it is added before the inherited post-processing runs.
	        assembler.getBean().addConstructorArgValue(Syntax.syntaxSPARQL);
	        super.postProcess(context, assembler, element);
	    }
	}
	
	/**
	 * Two delegates together produce one map entry, for example properties["bindings"] = list of
	 * JenaQueryBinding, from binding elements that are not inside sparql.
	 */
	private class NestedBindingListDefinitionParser extends AbstractSingleParentFamilyDefinitionParser
	{
		public static final String HIDDEN_KEY = "hiddenKey";
		public static final String HIDDEN_VALUE = "hiddenValue";

		public NestedBindingListDefinitionParser(String mapSetter, String mapKey)
		{
			// A pre-processor injects hiddenKey with the fixed map key; that attribute is aliased
			// to the entry key and un-ignored, while every other attribute, name included, is
			// ignored by default. The result is a singleton map added to the mapSetter collection.
			this.addDelegate(new ChildSingletonMapDefinitionParser(mapSetter)).registerPreProcessor(
					new AddAttribute(HIDDEN_KEY, mapKey)).addCollection(mapSetter).setIgnoredDefault(true).addAlias(
					HIDDEN_KEY, "key").removeIgnored(HIDDEN_KEY).addIgnored("name");

			// The child delegate turns each binding into a JenaQueryBinding collected under
			// hiddenValue, which is aliased to the map entry's value. It ignores the injected key
			// and name so they don't reach the binding bean.
			this.addChildDelegate(new BindingListDefinitionParser(HIDDEN_VALUE)).addAlias(HIDDEN_VALUE, "value")
					.addCollection(HIDDEN_VALUE).addIgnored(HIDDEN_KEY).addIgnored("name");
		}
	}
	
	/**
	 * Builds a JenaQueryBinding for each element. Because the property is declared as a
	 * collection, repeated bindings accumulate into one list instead of overwriting each other.
	 */
	private class BindingListDefinitionParser extends ChildDefinitionParser
	{
		BindingListDefinitionParser(String propertyName)
		{
			super(propertyName, JenaQueryBinding.class);
			this.addCollection(propertyName);
		}
	}
	
	private class QueryMapEntryListDefinitionParser extends ChildDefinitionParser
	  {
	    QueryMapEntryListDefinitionParser(final String propertyName)
	    {
	      // Repeated query-entry elements accumulate in the named collection instead of replacing
	      // one another.
	      super(propertyName, AbstractJenaConnector.QueryMapEntry.class);
	      this.addCollection(propertyName);
	    }
	  }
	
	private class UrlDefinitionParser extends ChildDefinitionParser
	  {
	    UrlDefinitionParser(final String propertyName)
	    {
	      // Repeated rdf-location elements likewise accumulate UrlEntry beans in the named
	      // collection.
	      super(propertyName, JenaURLConnector.UrlEntry.class);
	      this.addCollection(propertyName);
	    }
	  }
}
