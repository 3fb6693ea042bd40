/*
 * Maps a configured reasoner type string to one of five Jena reasoner factory singletons by exact,
 * case-sensitive comparison against the constants below. IncrementalJenaReasoner reaches this
 * mapping through its getReasonerFactory method and turns a null result into a ReasonerException.
 */
package com.welleza.mule.rdf.jena.common;

import com.hp.hpl.jena.reasoner.ReasonerFactory;
import com.hp.hpl.jena.reasoner.rulesys.OWLFBRuleReasonerFactory;
import com.hp.hpl.jena.reasoner.rulesys.OWLMicroReasonerFactory;
import com.hp.hpl.jena.reasoner.rulesys.OWLMiniReasonerFactory;
import com.hp.hpl.jena.reasoner.rulesys.RDFSRuleReasonerFactory;
import com.hp.hpl.jena.reasoner.transitiveReasoner.TransitiveReasonerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps reasoner type names to Jena reasoner factories.
 */
public class ReasonerConfig
{
	/**
	 * These strings are the only accepted values for a reasoner's reasonerType setting, and each
	 * one selects exactly one factory in getReasonerFactory.
	 */
	public static final String JENA_TRANSITIVE = "JenaTransitive";
	public static final String JENA_RDFS = "JenaRDFS";
	public static final String JENA_OWL_MICRO = "JenaOWLMicro";
	public static final String JENA_OWL_MINI = "JenaOWLMini";
	public static final String JENA_OWL_FB = "JenaOWLFB";

	public static ReasonerFactory getReasonerFactory(String reasoner){
		
		// Null and any unmatched spelling, such as "jenaRDFS", both return null.
		// IncrementalJenaReasoner never passes null, because it uses the simple RDFS reasoner when
		// no type is set.
		if(reasoner==null)
			return null;
		else if(reasoner.equals(ReasonerConfig.JENA_TRANSITIVE))
			return TransitiveReasonerFactory.theInstance();
		else if(reasoner.equals(ReasonerConfig.JENA_RDFS))
			return RDFSRuleReasonerFactory.theInstance();
		else if(reasoner.equals(ReasonerConfig.JENA_OWL_MICRO))
			return OWLMicroReasonerFactory.theInstance();
		else if(reasoner.equals(ReasonerConfig.JENA_OWL_MINI))
			return OWLMiniReasonerFactory.theInstance();
		else if(reasoner.equals(ReasonerConfig.JENA_OWL_FB))
			return OWLFBRuleReasonerFactory.theInstance();
		else
			return null;
	}
	

  /**
   * logger used for this class
   */
  protected static final Log logger = LogFactory.getLog(ReasonerConfig.class);

}//ReasonerConfig
