/* Stand-in for the host framework's GroupsDataListener: a plain replacement written from its callers. */
package org.zkoss.zul.event;

public interface GroupsDataListener {
	void onChange(GroupsDataEvent event);
}
