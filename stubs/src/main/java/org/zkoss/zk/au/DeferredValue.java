/* Stand-in for the host framework's DeferredValue: a plain replacement written from its callers. */
package org.zkoss.zk.au;

/** A value computed only when it is sent. */
public interface DeferredValue {
	Object getValue();
}
