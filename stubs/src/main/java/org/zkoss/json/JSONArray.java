/* Stand-in for the host framework's JSONArray: a plain replacement written from its callers. */
package org.zkoss.json;

import java.util.ArrayList;
import java.util.List;

/** A JSON array: a list that writes itself as JSON. */
public class JSONArray extends ArrayList<Object> implements JSONAware {
	/** Writes a list as a JSON array ("null" for null). */
	public static String toJSONString(List<?> list) {
		return list == null ? "null" : JSONValue.collectionToJSON(list);
	}

	@Override
	public String toJSONString() {
		return JSONValue.collectionToJSON(this);
	}
}
