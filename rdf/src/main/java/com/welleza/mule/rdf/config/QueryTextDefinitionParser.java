package com.welleza.mule.rdf.config;

import org.mule.config.spring.parsers.generic.TextDefinitionParser;

/**
 * Sets the text of a query element as the query string of the bean built by its parent element.
 */
public class QueryTextDefinitionParser extends TextDefinitionParser {
	public static final String QUERY_STRING = "queryString";

	/**
	 * @param requireCdata whether the query text must be given as a CDATA section
	 */
	public QueryTextDefinitionParser(boolean requireCdata) {
		super(QUERY_STRING, requireCdata);
	}
}
