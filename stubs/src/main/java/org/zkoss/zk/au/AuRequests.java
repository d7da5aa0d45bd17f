/* Stand-in for the host framework's AuRequests: a plain replacement written from its callers. */
package org.zkoss.zk.au;

import java.util.Map;

public class AuRequests {
	/** The number under that key, or defVal when there is none. */
	public static int getInt(Map<?, ?> data, String key, int defVal) {
		Object val = data != null ? data.get(key) : null;
		return val instanceof Number ? ((Number) val).intValue() : val != null ? Integer.parseInt(val.toString()) : defVal;
	}
}
