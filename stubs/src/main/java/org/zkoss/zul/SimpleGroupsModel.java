/* Stand-in for the host framework's SimpleGroupsModel: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zkoss.zul.event.GroupsDataEvent;
import org.zkoss.zul.event.GroupsDataListener;

/**
 * A groups model over arrays: data[i] holds the children of group i, heads[i] its head and foots[i]
 * its foot (a group has a foot when foots is given and foots[i] is not null). All groups start open;
 * opening or closing one tells the listeners.
 */
public class SimpleGroupsModel<D, H, F> implements GroupsModel<D, H, F>, Serializable {
	private final D[][] _data;
	private final H[] _heads;
	private final F[] _foots;
	private final boolean[] _opened;
	private final List<GroupsDataListener> _listeners = new ArrayList<>();

	public SimpleGroupsModel(D[][] data, H[] heads) {
		this(data, heads, null);
	}

	public SimpleGroupsModel(D[][] data, H[] heads, F[] foots) {
		_data = data;
		_heads = heads;
		_foots = foots;
		_opened = new boolean[data.length];
		Arrays.fill(_opened, true);
	}

	public int getGroupCount() {
		return _data.length;
	}

	public H getGroup(int groupIndex) {
		return _heads[groupIndex];
	}

	public int getChildCount(int groupIndex) {
		return _data[groupIndex].length;
	}

	public D getChild(int groupIndex, int index) {
		return _data[groupIndex][index];
	}

	public boolean hasGroupfoot(int groupIndex) {
		return _foots != null && _foots[groupIndex] != null;
	}

	public F getGroupfoot(int groupIndex) {
		return _foots == null ? null : _foots[groupIndex];
	}

	public boolean isGroupOpened(int groupIndex) {
		return _opened[groupIndex];
	}

	public void addOpenGroup(int groupIndex) {
		setOpened(groupIndex, true);
	}

	public void removeOpenGroup(int groupIndex) {
		setOpened(groupIndex, false);
	}

	private void setOpened(int groupIndex, boolean open) {
		if (_opened[groupIndex] == open)
			return;
		_opened[groupIndex] = open;
		GroupsDataEvent evt = new GroupsDataEvent(this);
		for (GroupsDataListener l : new ArrayList<>(_listeners))
			l.onChange(evt);
	}

	public void addGroupsDataListener(GroupsDataListener l) {
		_listeners.add(l);
	}

	public void removeGroupsDataListener(GroupsDataListener l) {
		_listeners.remove(l);
	}
}
