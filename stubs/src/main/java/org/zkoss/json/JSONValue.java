/* Stand-in for the host framework's JSONValue: a plain replacement written from its callers. */
package org.zkoss.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Writes Java values as JSON text, and parses JSON text (with Jackson). */
public class JSONValue {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Writes a value as JSON: null, strings and chars (quoted), numbers and booleans, JSONAware
	 * values (by their own toJSONString, so a JavaScriptValue is inlined raw), maps, collections,
	 * arrays, dates (their time in milliseconds), enums (their quoted name) and anything else as
	 * its quoted toString().
	 */
	public static String toJSONString(Object value) {
		if (value == null)
			return "null";
		if (value instanceof JSONAware)
			return ((JSONAware) value).toJSONString();
		if (value instanceof String || value instanceof Character)
			return quote(value.toString());
		if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
			return "null";
		if (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite()))
			return "null";
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		if (value instanceof Map)
			return mapToJSON((Map<?, ?>) value);
		if (value instanceof Collection)
			return collectionToJSON((Collection<?>) value);
		if (value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(toJSONString(Array.get(value, i)));
			}
			return sb.append(']').toString();
		}
		if (value instanceof Date)
			return String.valueOf(((Date) value).getTime());
		if (value instanceof Enum)
			return quote(((Enum<?>) value).name());
		return quote(value.toString());
	}

	static String mapToJSON(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		for (Map.Entry<?, ?> me : map.entrySet()) {
			if (!first)
				sb.append(',');
			first = false;
			sb.append(quote(String.valueOf(me.getKey()))).append(':').append(toJSONString(me.getValue()));
		}
		return sb.append('}').toString();
	}

	static String collectionToJSON(Collection<?> col) {
		StringBuilder sb = new StringBuilder("[");
		for (Iterator<?> it = col.iterator(); it.hasNext(); ) {
			sb.append(toJSONString(it.next()));
			if (it.hasNext())
				sb.append(',');
		}
		return sb.append(']').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '/':
				if (i > 0 && s.charAt(i - 1) == '<')
					sb.append('\\');
				sb.append(c);
				break;
			default:
				if (Character.isISOControl(c))
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * Parses JSON text into JSONObject, JSONArray, String, Boolean, null and numbers: whole numbers
	 * as Integer (Long when too big for an int, BigInteger beyond a long), other numbers as Double.
	 *
	 * @throws IllegalArgumentException if the text is not JSON
	 */
	public static Object parse(String json) {
		if (json == null)
			return null;
		try {
			return fromNode(MAPPER.readTree(json));
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
		}
	}

	private static Object fromNode(JsonNode node) {
		if (node == null || node.isNull() || node.isMissingNode())
			return null;
		if (node.isObject()) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<String, JsonNode> me : node.properties())
				obj.put(me.getKey(), fromNode(me.getValue()));
			return obj;
		}
		if (node.isArray()) {
			JSONArray arr = new JSONArray();
			for (JsonNode child : node)
				arr.add(fromNode(child));
			return arr;
		}
		if (node.isTextual())
			return node.textValue();
		if (node.isBoolean())
			return node.booleanValue();
		if (node.isIntegralNumber()) {
			if (node.canConvertToInt())
				return node.intValue();
			if (node.canConvertToLong())
				return node.longValue();
			return node.bigIntegerValue();
		}
		if (node.isNumber())
			return node.doubleValue();
		return node.asText();
	}
}
