/* Stand-in for the host framework's Maps: a plain replacement written from its callers. */
package org.zkoss.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Maps {
	/** Returns a new mutable map of the given key, value, key, value, ... */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> of(Object... keyValuePairs) {
		Map<K, V> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
			map.put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
		return map;
	}

	/**
	 * Parses pairs such as "a=1&b=x y" (with separator '&' and assign '=') into map, or into a new
	 * map when map is null. Unless asIs, keys and values are trimmed. A pair without assign maps
	 * its key to null.
	 */
	public static Map<String, Object> parse(Map<String, Object> map, String src, char separator, char assign,
			boolean asIs) {
		if (map == null)
			map = new LinkedHashMap<>();
		if (src == null || src.isEmpty())
			return map;
		int start = 0;
		while (start <= src.length()) {
			int end = src.indexOf(separator, start);
			if (end < 0)
				end = src.length();
			String pair = src.substring(start, end);
			int j = pair.indexOf(assign);
			String key = j < 0 ? pair : pair.substring(0, j);
			String val = j < 0 ? null : pair.substring(j + 1);
			if (!asIs) {
				key = key.trim();
				if (val != null)
					val = val.trim();
			}
			if (!key.isEmpty())
				map.put(key, val);
			start = end + 1;
		}
		return map;
	}
}
