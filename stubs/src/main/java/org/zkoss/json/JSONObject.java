/* Stand-in for the host framework's JSONObject: a plain replacement written from its callers. */
package org.zkoss.json;

import java.util.LinkedHashMap;

/** A JSON object: a map (keeping insertion order) that writes itself as JSON. */
public class JSONObject extends LinkedHashMap<Object, Object> implements JSONAware {
	@Override
	public String toJSONString() {
		return JSONValue.mapToJSON(this);
	}
}
