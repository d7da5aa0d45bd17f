/* Stand-in for the host framework's Callback: a plain replacement written from its callers. */
package org.zkoss.zk.ui.util;

public interface Callback<T> {
	void call(T data);
}
