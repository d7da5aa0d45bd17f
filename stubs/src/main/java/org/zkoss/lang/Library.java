/* Stand-in for the host framework's Library: a plain replacement written from its callers. */
package org.zkoss.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Library-wide properties: an in-memory map, falling back to the system properties. */
public class Library {
	private static final Map<String, String> _props = new ConcurrentHashMap<>();

	public static String getProperty(String key) {
		String val = _props.get(key);
		return val != null ? val : System.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String val = getProperty(key);
		return val != null ? val : defaultValue;
	}

	/** Sets a property; a null value removes it. */
	public static void setProperty(String key, String value) {
		if (value == null)
			_props.remove(key);
		else
			_props.put(key, value);
	}
}
