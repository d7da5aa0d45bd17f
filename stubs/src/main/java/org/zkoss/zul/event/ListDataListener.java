/* Stand-in for the host framework's ListDataListener: a plain replacement written from its callers. */
package org.zkoss.zul.event;

public interface ListDataListener {
	void onChange(ListDataEvent event);
}
