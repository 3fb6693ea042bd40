/*
 * Mule namespace handler whose empty init override registers no element parsers itself.
 */
package com.welleza.mule.rdf.config;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;

public class CommonNamespaceHandler extends AbstractMuleNamespaceHandler {
	public void init() {
	}
}
