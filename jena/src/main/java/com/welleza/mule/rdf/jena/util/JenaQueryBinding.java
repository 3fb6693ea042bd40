package com.welleza.mule.rdf.jena.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Defines a binding for SPARQL query.
 */
public class JenaQueryBinding {

	//
	// Input variables:
	//

	/**
	 * Native Java type for URI (IRI) resource.
	 */
	public static final String URI = "URI";

	/**
	 * Type names are matched case-sensitively with equals against the configured type, so "uri" or
	 * "integer" counts as unrecognized.
	 */
	public static final String BIGINTEGER = "BigInteger";
	public static final String BOOLEAN = "Boolean";
	public static final String CHARACTER = "Character";
	public static final String DOUBLE = "Double";
	public static final String FLOAT = "Float";
	public static final String INTEGER = "Integer";
	public static final String LONG = "Long";
	public static final String STRING = "String";

	/**
	 * A single SPARQL literal: a quoted string with an optional language tag or datatype.
	 */
	private static final Pattern QUOTED_LITERAL = Pattern.compile(
			"(?:\"\"\"(?:(?:\"|\"\")?(?:[^\"\\\\]|\\\\.))*\"\"\"" +
			"|'''(?:(?:'|'')?(?:[^'\\\\]|\\\\.))*'''" +
			"|\"(?:[^\"\\\\\\n\\r]|\\\\.)*\"" +
			"|'(?:[^'\\\\\\n\\r]|\\\\.)*')" +
			"(?:@[a-zA-Z]+(?:-[a-zA-Z0-9]+)*" +
			"|\\^\\^<[^<>\"{}|^`\\\\\\x00-\\x20]*>" +
			"|\\^\\^(?:[A-Za-z][\\w-]*(?:\\.[\\w-]+)*)?:[\\w-]*(?:\\.[\\w-]+)*)?",
			Pattern.DOTALL);

	/**
	 * Binding variable without the substitution schematic characters (e.g. '?' characters in SPARQL).
	 */
	private String variable;

	/**
	 * Can either be a native Java type, or a URI reference pointing to an XML Schema type.
	 */
	private String type;

	private String typeURI;
	private String value;

	//
	// Public methods
	//

    public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

    public String getType() {
		return type.toString();
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeURI() {
		return typeURI;
	}

	public void setTypeURI(String typeURI) {
		this.typeURI = typeURI;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Create value node from the value string defined by this object.
	 *
	 * @param model Jena model
	 * @return RDFNode
	 */
	public RDFNode createValueNode(Model model) {
		return createValueNode(model, this.value);
	}

	/**
	 * Create and return a value node from the value string.
	 *
	 * @param model Jena model
	 * @param value Value string
	 * @return RDFNode
	 */
	public RDFNode createValueNode(Model model, String value) {
		// typeURI takes precedence over type, and the value is passed as the lexical form for that
		// datatype.
		if (this.typeURI != null) {
			return model.createTypedLiteral(value, typeURI);
		}
		if (this.type != null) {
			if (URI.equals(this.type)) {
				// The URI type yields a resource node rather than a literal.
				return model.createResource(value);
			}
			// Parsed on each call, as the value may come from each message.
			Object typeObject;
			if (BIGINTEGER.equals(this.type)) {
				typeObject = new BigInteger(value);
			}
			else if (BOOLEAN.equals(this.type)) {
				typeObject = new Boolean(value);
			}
			else if (CHARACTER.equals(this.type)) {
				typeObject = new Character(value.charAt(0));
			}
			else if (DOUBLE.equals(this.type)) {
				typeObject = new Double(value);
			}
			else if (FLOAT.equals(this.type)) {
				typeObject = new Float(value);
			}
			else if (INTEGER.equals(this.type)) {
				typeObject = new Integer(value);
			}
			else if (LONG.equals(this.type)) {
				typeObject = new Long(value);
			}
			else if (STRING.equals(this.type)) {
				typeObject = value;
			}
			else {
				throw new IllegalArgumentException("Unrecognized type: " + this.type);
			}
			// Jena picks the datatype from the Java class of the parsed object.
			return model.createTypedLiteral(typeObject);
		}
		// With neither typeURI nor type set, the value becomes a plain untyped literal.
		return model.createLiteral(value);
	}

	/**
	 * Converts value string to a SPARQL fragment.  If the valueStr is null, null is returned.
	 *
	 * @param valueStr Value string
	 * @return SPARQL fragment represented as string
	 */
	public String toSPARQLString(String valueStr) {
		if (valueStr == null) return null;

		// Check whether the valueStr is a quoted literal:
		if ((valueStr.startsWith("\"") || valueStr.startsWith("'"))
				&& QUOTED_LITERAL.matcher(valueStr).matches()) {
			// A value already written as a SPARQL literal, such as "chat"@fr or '5'^^xsd:int, is
			// inserted unchanged. The pattern must match the whole string, so "a" b falls through
			// and gets quoted as a whole.
			return valueStr;                // the valueStr is a SPARQL literal fragment
		}

		if (this.typeURI != null) {
			return toTypedLiteralString(valueStr, this.typeURI);            // use typeURI first
		}
		if (this.type != null) {
			if (URI.equals(this.type)) {
				// Wraps the IRI in angle brackets after percent-encoding, so a space in the value
				// becomes %20.
				return new StringBuilder().append("<").append(encodeIRI(valueStr)).append(">").toString();
			}
			if (BIGINTEGER.equals(this.type)) {
				return toTypedLiteralString(valueStr, "http://www.w3.org/2001/XMLSchema#integer");
			}
			else if (BOOLEAN.equals(this.type)) {
				return toTypedLiteralString(valueStr, "http://www.w3.org/2001/XMLSchema#boolean");
			}
			else if (CHARACTER.equals(this.type)) {
				return toTypedLiteralString(valueStr, "http://www.w3.org/2001/XMLSchema#string");
			}
			else if (DOUBLE.equals(this.type)) {
				return toTypedLiteralString(valueStr, "http://www.w3.org/2001/XMLSchema#double");
			}
			else if (FLOAT.equals(this.type)) {
				return toTypedLiteralString(valueStr, "http://www.w3.org/2001/XMLSchema#float");
			}
			else if (INTEGER.equals(this.type)) {
				return toTypedLiteralString(valueStr, "http://www.w3.org/2001/XMLSchema#int");
			}
			else if (LONG.equals(this.type)) {
				return toTypedLiteralString(valueStr, "http://www.w3.org/2001/XMLSchema#long");
			}
			else if (STRING.equals(this.type)) {
				return toTypedLiteralString(valueStr, "http://www.w3.org/2001/XMLSchema#string");
			}
		}
		// An unrecognized type gets no exception here and becomes a plain quoted string;
		// createValueNode throws instead.
		return toTypedLiteralString(valueStr, null);
	}

	private static String toTypedLiteralString(String valueStr, String typeURI) {
		StringBuilder builder = new StringBuilder();
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, a"b becomes "a\"b".
		builder.append("\"");
		// Escape characters that would otherwise terminate the quoted literal
		builder.append(valueStr.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r"));
		builder.append("\"");
		if (typeURI != null) {
			builder.append("^^<");
			// The datatype IRI goes through the same encoding as values.
			builder.append(encodeIRI(typeURI));
			builder.append(">");
		}
		return builder.toString();
	}

	private static String encodeIRI(String iri) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			// Control characters, space and the characters not allowed inside <...> become %XX.
			// For example, '<' becomes %3C. Other characters, including non-ASCII ones, are copied
			// as they are.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				builder.append('%').append(String.format("%02X", (int) c));
			}
			else {
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
