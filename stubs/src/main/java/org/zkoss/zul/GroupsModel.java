/* Stand-in for the host framework's GroupsModel: a plain replacement written from its callers. */
package org.zkoss.zul;

import org.zkoss.zul.event.GroupsDataListener;

/** Data in groups: each group has a head (D: data, H: head, F: foot), children and maybe a foot. */
public interface GroupsModel<D, H, F> {
	int getGroupCount();

	H getGroup(int groupIndex);

	int getChildCount(int groupIndex);

	D getChild(int groupIndex, int index);

	boolean hasGroupfoot(int groupIndex);

	F getGroupfoot(int groupIndex);

	boolean isGroupOpened(int groupIndex);

	void addOpenGroup(int groupIndex);

	void removeOpenGroup(int groupIndex);

	void addGroupsDataListener(GroupsDataListener l);

	void removeGroupsDataListener(GroupsDataListener l);
}
