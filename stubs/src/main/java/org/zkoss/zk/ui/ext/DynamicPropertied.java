/* Stand-in for the host framework's DynamicPropertied: a plain replacement written from its callers. */
package org.zkoss.zk.ui.ext;

import java.util.Map;

/** An object with properties given at run time (e.g. the attributes of a native element). */
public interface DynamicPropertied {
	Map<String, Object> getDynamicProperties();

	void setDynamicProperty(String name, Object value);
}
