/* Stand-in for the host framework's GroupsListModel: a plain replacement written from its callers. */
package org.zkoss.zul.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.zkoss.zul.AbstractListModel;
import org.zkoss.zul.GroupsModel;
import org.zkoss.zul.event.GroupsDataEvent;
import org.zkoss.zul.event.GroupsDataListener;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.ext.GroupingInfo;

/**
 * A groups model flattened into rows: for each group its head, all its children (open or closed:
 * the open state is only a flag) and its foot if it has one. When the groups model changes, the rows
 * are made again and CONTENTS_CHANGED is fired.
 */
public class GroupsListModel<D, H, F> extends AbstractListModel<Object> {
	private final GroupsModel<D, H, F> _model;
	private final List<Object> _rows = new ArrayList<>();
	private final List<GroupingInfo> _rowInfos = new ArrayList<>();
	/** One {head row, rows of the group (head, children and foot), foot row or -1} per group. */
	private final List<int[]> _groupsInfos = new ArrayList<>();

	public static <D, H, F> GroupsListModel<D, H, F> toListModel(GroupsModel<D, H, F> model) {
		return new GroupsListModel<>(model);
	}

	protected GroupsListModel(GroupsModel<D, H, F> model) {
		_model = model;
		flatten();
		model.addGroupsDataListener(new DataListener());
	}

	private void flatten() {
		_rows.clear();
		_rowInfos.clear();
		_groupsInfos.clear();
		for (int g = 0, groupCount = _model.getGroupCount(); g < groupCount; g++) {
			int head = _rows.size();
			_rows.add(_model.getGroup(g));
			_rowInfos.add(new Info(GroupingInfo.GROUP, g));
			int childCount = _model.getChildCount(g);
			for (int j = 0; j < childCount; j++) {
				_rows.add(_model.getChild(g, j));
				_rowInfos.add(new Info(GroupingInfo.ITEM, g));
			}
			int foot = -1;
			if (_model.hasGroupfoot(g)) {
				foot = _rows.size();
				_rows.add(_model.getGroupfoot(g));
				_rowInfos.add(new Info(GroupingInfo.GROUPFOOT, g));
			}
			_groupsInfos.add(new int[] {head, _rows.size() - head, foot});
		}
	}

	public Object getElementAt(int index) {
		return _rows.get(index);
	}

	public int getSize() {
		return _rows.size();
	}

	public GroupsModel<D, H, F> getGroupsModel() {
		return _model;
	}

	/** One int[]{head row index, row count of the group (head, children and foot), foot row index or -1} per group. */
	public List<int[]> getGroupsInfos() {
		return _groupsInfos;
	}

	/** What the row at rowIndex is (its type is 0 for a head, 1 for a foot, 2 for a child), and its group. */
	public GroupingInfo getDataInfo(int rowIndex) {
		return _rowInfos.get(rowIndex);
	}

	private class DataListener implements GroupsDataListener, Serializable {
		public void onChange(GroupsDataEvent event) {
			flatten();
			fireEvent(ListDataEvent.CONTENTS_CHANGED, -1, -1);
		}
	}

	private static class Info implements GroupingInfo, Serializable {
		private final int _type;
		private final int _groupIndex;

		Info(int type, int groupIndex) {
			_type = type;
			_groupIndex = groupIndex;
		}

		public int getType() {
			return _type;
		}

		public int getGroupIndex() {
			return _groupIndex;
		}
	}
}
