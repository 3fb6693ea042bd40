package com.welleza.mule.rdf.jena.util;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.QuerySolutionMap;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.welleza.mule.rdf.jena.common.IncrementalJenaReasoner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionEvaluator;
import org.mule.expression.MapPayloadExpressionEvaluator;
import org.mule.expression.MessageHeaderExpressionEvaluator;
import org.mule.util.IOUtils;

/**
 * A general helper class to execute SPARQL queries against Jena models and remote
 * SPARQL endpoints.
 */
public class JenaQueryHelper {

	private static final Log logger = LogFactory.getLog(JenaQueryHelper.class);

	/**
	 * Syntax used to parse the SPARQL query.
	 */
	private Syntax langURI;
	private String strQuery;
	private Query jenaQuery;
	private String queryFilePath;
	private List bindings;

	/**
	 * An optional reasoner used as a 'virtual' layer on top of the Jena model when running
	 * the query.
	 */
	private IncrementalJenaReasoner reasoner = null;

	/**
	 * This syntax is used for every parse, including re-parsing query text after substitution.
	 */
	public JenaQueryHelper(Syntax langURI) {
		this.langURI = langURI;
	}

	/**
	 * Execute SPARQL query on a local model.
	 *
	 * @param model Jena model
	 * @param additionalBindings Additional bindings that will be added to the set of existing
	 * 							 bindings (NOTE: Caller should guarantee that this list has no redundant
	 * 							 bindings in which the variable's match the existing set of bindings)
	 * @return Execution result
	 */
	public Object execute(Model model, List additionalBindings, Object message) throws QueryException {
		try {
			// Takes a read lock, held through reasoning and execution. The finally block releases
			// it even when the reasoner or the query throws. SELECT results are copied before
			// returning, so callers never read the model after the lock is released.
			model.enterCriticalSection(true);

			// Use the defined reasoner, if any, to generate additional inferred models for the
			// given initial model.
			Model tmpModel = model;
			if (this.reasoner != null) {
				// The inferred model replaces the original for both node creation and query
				// execution. The lock stays on the original model.
				tmpModel = this.reasoner.executeReasoner(model);
			}

			// Create initial bindings.  First, use bindings defined in the helper.  Then,
			// merge with additional bindings specified by client.  The extra bindings override
			// any helper bindings.
			QuerySolution initialBindings = generateInitialBindings(tmpModel, additionalBindings, message);

			// Locally, bindings are supplied as an initial solution, so the query text is never
			// rewritten.
			QueryExecution qe = QueryExecutionFactory.create(getJenaQuery(), tmpModel, initialBindings);

			return execute(qe);
		}
		finally {
			model.leaveCriticalSection();
		}
	}

	/**
	 * Execute query against remote SPARQL service.
	 *
	 * @param url URL of Web service
	 * @param additionalBindings Additional bindings that will be added to the set of existing
	 * 							 bindings (NOTE: Caller should guarantee that this list has no redundant
	 * 							 bindings in which the variable's match the existing set of bindings)
	 * @return Execution result
	 */
	public Object execute(String url, List additionalBindings, Object message) throws QueryException {
		// This check only runs with assertions enabled; otherwise a set reasoner is silently
		// ignored.
		assert this.reasoner == null;   // reasoner not supported for this mode of execution

		// First, perform bindings substitution (if any bindings exist).  Then,
		// execute the query.
		Map<String, JenaQueryBinding> mergedBindings = getMergedBindings(this.bindings, additionalBindings);
		Query queryToUse;
		// With no bindings, the already parsed query is reused without re-parsing.
		if (mergedBindings.size() == 0) {
			queryToUse = getJenaQuery();
		}
		else {
			// For a remote service, bound values are written into the query text and the result is
			// parsed again.
			queryToUse = performBindingSubstitution(mergedBindings, message);
		}

		QueryExecution qe = QueryExecutionFactory.sparqlService(url, queryToUse);
		return execute(qe);
	}

	/**
	 * Execute a SPARQL ASK query on local model.
	 *
	 * @param model Jena model
	 * @param additionalBindings Additional bindings that will be added to the set of existing
	 * 							 bindings (NOTE: Caller should guarantee that this list has no redundant
	 * 							 bindings in which the variable's match the existing set of bindings)
	 * @return True if query is true; false otherwise.
	 */
	public boolean executeAsk(Model model, List additionalBindings, Object message) throws QueryException {
		assert(getJenaQuery().isAskType());
		// With assertions off, a non-ASK query makes this cast fail, because execute returns a
		// Model or a ResultSet.
		return (Boolean)execute(model, additionalBindings, message);
	}

	//
	// Private methods
	//

	/**
	 * Runs the execution according to the query type and closes it afterwards.
	 */
	private Object execute(QueryExecution qe) throws QueryException {
		logger.debug("JenaQueryHelper.execute()...");

		try {
			if (getJenaQuery().isAskType()) {
				if (qe.execAsk())
					return Boolean.TRUE;
				return Boolean.FALSE;
			}
			else if (getJenaQuery().isConstructType()) {
				return qe.execConstruct();
			}
			else if (getJenaQuery().isDescribeType()) {
				return qe.execDescribe();
			}
			else if (getJenaQuery().isSelectType()) {
				// NOTE: Need to copy the result set to avoid a "dependency" on
				// the lifespan of the 'qe' object.
				ResultSet rs = qe.execSelect();
				return ResultSetFactory.copyResults(rs);
			}
			else {
				return null;
			}
		}
		finally {
			logger.debug("JenaQueryHelper.execute() finished");
			if (qe != null) {
				qe.close();
			}
		}
	}

	/**
	 * Merge bindings that were defined in this object with the set of bindings passed
	 * in as a parameter.  The merged set of bindings is returned as a query solution.
	 */
	private QuerySolution generateInitialBindings(Model model, List additionalBindings, Object message) throws QueryException {
		Map<String, JenaQueryBinding> mergedBindings = getMergedBindings(this.bindings, additionalBindings);
		QuerySolutionMap mergedMap = new QuerySolutionMap();
		for (String var : mergedBindings.keySet()) {
			JenaQueryBinding binding = mergedBindings.get(var);
			String value = getBindingValue(binding, message);
			// A variable with no value from the message or the configuration is left unbound
			// rather than causing a failure.
			if (value == null)
				continue;

			RDFNode node = binding.createValueNode(model, value);
			// Keys are variable names without the leading ? or $.
			mergedMap.add(var, node);
		}

		return mergedMap;
	}

	/**
	 * Replace all of the variable substitutions with the corresponding values (which could
	 * be literal values or SPARQL URI's.
	 */
	public static String performBindingSubstitution(String initialQuery, Map<String, JenaQueryBinding> mergedBindings, Object message) {

		Map<String, String> sparqlStrs = new HashMap<String, String>();
		for (String var : mergedBindings.keySet()) {
			JenaQueryBinding binding = mergedBindings.get(var);
			String value = getBindingValue(binding, message);
			if (value == null)
				continue;

			sparqlStrs.put(var, binding.toSPARQLString(value));
		}
		// Nothing to substitute, so the text is returned exactly as given.
		if (sparqlStrs.isEmpty()) {
			return initialQuery;
		}

		// Substitute all variables in a single pass so that inserted values are not rescanned.
		List<String> vars = new ArrayList<String>(sparqlStrs.keySet());
		// Longest names are tried first, so with ?s and ?sub both bound, "?sub" is replaced as sub
		// rather than as s followed by "ub".
		Collections.sort(vars, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder alternatives = new StringBuilder();
		for (String var : vars) {
			if (alternatives.length() > 0)
				alternatives.append('|');
			alternatives.append(Pattern.quote(var));
		}
		// Both ? and $ introduce SPARQL variables. Group 1 is the bare name used to look up the
		// replacement; a following name character means a longer variable, which is left alone.
		Matcher matcher = Pattern.compile("[?$](" + alternatives + ")(?![\\p{L}\\p{N}_\\u00B7])").matcher(initialQuery);
		StringBuffer finalQuery = new StringBuffer();
		while (matcher.find()) {
			// quoteReplacement keeps any $ or \ in a value literal instead of treating them as
			// group references.
			matcher.appendReplacement(finalQuery, Matcher.quoteReplacement(sparqlStrs.get(matcher.group(1))));
		}
		matcher.appendTail(finalQuery);

		return finalQuery.toString();
	}

	/*
	 * Apply bindings substitution on the string representation of the SPARQL query.
	 */
	private Query performBindingSubstitution(Map<String, JenaQueryBinding> mergedBindings, Object message) throws QueryException {
		String queryStr = getQueryString();
		assert queryStr != null;
		// The substituted text is parsed again, so a value that breaks the syntax surfaces here as
		// a QueryException.
		return parseQueryString(performBindingSubstitution(queryStr, mergedBindings, message), this.langURI);
	}

	/**
	 * First, check for text value in the payload or message property.  If not found,
	 * then use the binding's value property.  If neither source provides a value,
	 * null is returned.
	 */
	private static String getBindingValue(JenaQueryBinding binding, Object message) {
		// A value found in the message overrides the binding's configured value.
		String value = getPropertyFromHeaderOrPayload(binding.getVariable(), message);
		if (value == null) {
			value = binding.getValue();
		}
		return value;
	}

	/**
	 * Helper function to extract the value of the specified property key from the Mule payload or header (in that order).  If the value is not found
	 * null is returned.
	 * @param key name of the property
	 * @param message Mule message to retrieve property
	 * @return string representation of property or null if not found.
	 */
	public static String getPropertyFromHeaderOrPayload(String key, Object message) {
		String value = null;

		// First check the property value in the payload or message header.
		// Note that the message could be an object that is not
		// a Mule message (e.g. JMS message), so we check for whether the
		// message is a Mule message first.
		if (message != null && message instanceof MuleMessage) {
			ExpressionEvaluator eval = new MapPayloadExpressionEvaluator();
			//Add ? to nonrequired key
			String nonreqKey = key + "?";
			// A non-String payload entry or header makes this cast throw.
			value = (String) eval.evaluate(nonreqKey, (MuleMessage) message);
			if (value == null) {
				eval = new MessageHeaderExpressionEvaluator();
				value = (String) eval.evaluate(nonreqKey, (MuleMessage) message);
			}
		}

		return value;
	}

	/*
	 * Given an initial set of bindings (i.e. this.bindings) and an additional
	 * set of bindings passed in as a parameter, merge the two sets such that
	 * individual bindings in the second set will override existing corresponding
	 * individual bindings in the first set.  The method will return the merged set
	 * of bindings as a map keyed by variable name.
	 */
	public static Map<String, JenaQueryBinding> getMergedBindings(List bindings, List additionalBindings) {
		Map mergedBindings = new HashMap();
		if (bindings != null && bindings.size() > 0) {
			for (Iterator itr = bindings.iterator(); itr.hasNext(); ) {
				JenaQueryBinding binding = (JenaQueryBinding)itr.next();
				mergedBindings.put(binding.getVariable(), binding);
			}
		}
		if (additionalBindings != null && additionalBindings.size() > 0) {
			for (Iterator itr = additionalBindings.iterator(); itr.hasNext(); ) {
				JenaQueryBinding binding = (JenaQueryBinding)itr.next();
				// Added after the configured bindings, so a variable of the same name replaces the
				// configured one. Within one list, a later duplicate also wins.
				mergedBindings.put(binding.getVariable(), binding);
			}
		}
		return mergedBindings;
	}

	/*
	 * Return SPARQL Jena query, as parsed when the query string or path was set.
	 */
	public Query getJenaQuery() {
		return this.jenaQuery;
	}

	/**
	 * Set the SPARQL query string.
	 */
	public void setQueryString(String query) {
		try {
			this.jenaQuery = parseQueryString(query, this.langURI);
			this.strQuery = null;
		}
		catch (QueryException qe) {
			logger.error("Error parsing SPARQL query " + query, qe);
			// A parse failure is rethrown unchecked, so a bad query fails when it is set, not when
			// it runs.
			throw new IllegalArgumentException(qe);
		}
	}

	/**
	 * Parse a SPARQL query string.  If no exception is thrown then the
	 * query is valid.
	 */
	private static Query parseQueryString(String queryStr, Syntax langURI) throws QueryException {
		return QueryFactory.create(queryStr, langURI);
	}

	/**
	 * Use to get the query.  Depending on how the query was set, the query could
	 * either be obtained from jenaQuery or strQuery.
	 */
	public String getQueryString() {
		if (this.strQuery != null) {
			return this.strQuery;
		}
		if (this.jenaQuery != null) {
			// The cached text is Jena's serialization of the parsed query, not the string that was
			// set. Substitution therefore runs on that serialized form.
			this.strQuery = this.jenaQuery.toString();
			return this.strQuery;
		}
		return null;
	}

	/*
	 * Loads the SPARQL query string from the classpath.
	 */
	public void setQueryPath(String queryFilePath) {
		this.queryFilePath = queryFilePath;
		try {
			String query = IOUtils.getResourceAsString(queryFilePath, JenaQueryHelper.class);
			// A missing resource is only logged, and any previously parsed query stays in place.
			if (query != null) {
				this.jenaQuery = QueryFactory.create(query, this.langURI);
				this.strQuery = null;
			}
			else {
				logger.error("Error reading SPARQL query from path " + this.queryFilePath);
			}
		}
		catch (Exception e) {
			logger.error("Error reading SPARQL query from path " + this.queryFilePath, e);
			throw new IllegalArgumentException(e);
		}
	}

	public String getQueryPath() {
		return this.queryFilePath;
	}

	public List getBindings() {
		return bindings;
	}

	public void setBindings(List bindings) {
		this.bindings = bindings;
	}

	public void setReasoner(IncrementalJenaReasoner reasoner) {
		this.reasoner = reasoner;
	}

	public IncrementalJenaReasoner getReasoner() {
		return this.reasoner;
	}

	/**
	 * A higher-quality, more useful 'toString()'.  In fact, this also resolves variables,
	 * which is very useful for understanding what was passed into the query.
	 */
	public String toString(Model model, List additionalBindings, Object message) {
		// Bindings are resolved against the given model without the reasoner or the lock. A
		// binding with an unrecognized type makes this throw.
		QuerySolution initialBindings = generateInitialBindings(model, additionalBindings, message);
		StringBuffer buf = new StringBuffer();
		buf.append("query [");
		buf.append(getQueryString());
		buf.append("] bindings [");
		buf.append((initialBindings != null ? initialBindings.toString() : "null"));
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Describes the query and its configured bindings.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("query [");
		buf.append(getQueryString());
		buf.append("] bindings [");
		buf.append((this.bindings != null ? this.bindings.toString() : "null"));
		buf.append("]");
		return buf.toString();
	}
}
