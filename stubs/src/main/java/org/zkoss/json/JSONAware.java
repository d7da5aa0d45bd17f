/* Stand-in for the host framework's JSONAware: a plain replacement written from its callers. */
package org.zkoss.json;

/** An object that writes itself as JSON. */
public interface JSONAware {
	String toJSONString();
}
