/* Stand-in for the host framework's TreeDataListener: a plain replacement written from its callers. */
package org.zkoss.zul.event;

public interface TreeDataListener {
	void onChange(TreeDataEvent event);
}
