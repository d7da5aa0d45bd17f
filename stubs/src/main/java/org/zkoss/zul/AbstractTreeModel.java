/* Stand-in for the host framework's AbstractTreeModel: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.event.PagingEvent;
import org.zkoss.zul.event.PagingListener;
import org.zkoss.zul.event.TreeDataEvent;
import org.zkoss.zul.event.TreeDataListener;
import org.zkoss.zul.ext.TreeOpenableModel;
import org.zkoss.zul.ext.TreeSelectableModel;

/**
 * The base of the tree models: a root, data listeners, the selected and the open nodes (kept as
 * paths of child indexes from the root, compared by content; single mode keeps only the last
 * selected path) and a paging state over the root's children (page size -1 until set). Subclasses
 * give the structure (getChild, getChildCount, isLeaf).
 */
public abstract class AbstractTreeModel<E> implements TreeModel<E>, TreeSelectableModel, TreeOpenableModel,
		PageableModel, Serializable {
	private final E _root;
	private final List<TreeDataListener> _listeners = new ArrayList<>();
	/** Not serialized: paging listeners are the paging components' own. */
	private transient List<PagingListener> _pagingListeners = new ArrayList<>();
	private final Set<Path> _selected = new LinkedHashSet<>();
	private final Set<Path> _opened = new LinkedHashSet<>();
	private boolean _multiple;
	private int _pageSize = -1;
	private int _activePage = 0;

	protected AbstractTreeModel(E root) {
		_root = root;
	}

	public E getRoot() {
		return _root;
	}

	public E getChild(int[] path) {
		E node = _root;
		for (int index : path) {
			if (node == null || index < 0 || index >= getChildCount(node))
				return null;
			node = getChild(node, index);
		}
		return node;
	}

	public int[] getPath(E node) {
		List<Integer> path = new ArrayList<>();
		if (!findPath(_root, node, path))
			return null;
		return path.stream().mapToInt(i -> i).toArray();
	}

	private boolean findPath(E from, E node, List<Integer> path) {
		if (Objects.equals(from, node))
			return true;
		if (from == null || isLeaf(from))
			return false;
		for (int i = 0, n = getChildCount(from); i < n; i++) {
			path.add(i);
			if (findPath(getChild(from, i), node, path))
				return true;
			path.remove(path.size() - 1);
		}
		return false;
	}

	/** Tells every data listener (a copy of the list, so they may remove themselves). */
	protected void fireEvent(int type, int[] path, int indexFrom, int indexTo) {
		TreeDataEvent evt = new TreeDataEvent(this, type, path, indexFrom, indexTo);
		for (TreeDataListener l : new ArrayList<>(_listeners))
			l.onChange(evt);
	}

	/** Fires for the node at path: the event names its parent's path and its index there. */
	private void fireNodeEvent(int type, int[] path) {
		if (path.length == 0)
			fireEvent(type, null, -1, -1);
		else
			fireEvent(type, Arrays.copyOf(path, path.length - 1), path[path.length - 1], path[path.length - 1]);
	}

	public void addTreeDataListener(TreeDataListener l) {
		_listeners.add(l);
	}

	public void removeTreeDataListener(TreeDataListener l) {
		_listeners.remove(l);
	}

	public List<TreeDataListener> getTreeDataListeners() {
		return new ArrayList<>(_listeners);
	}

	// TreeSelectableModel
	public void addSelectionPaths(int[][] paths) {
		for (int[] path : paths) {
			Path p = new Path(path);
			if (_selected.contains(p))
				continue;
			if (!_multiple)
				_selected.clear();
			_selected.add(p);
			fireNodeEvent(TreeDataEvent.SELECTION_CHANGED, path);
		}
	}

	public boolean isPathSelected(int[] path) {
		return _selected.contains(new Path(path));
	}

	public void clearSelection() {
		if (!_selected.isEmpty()) {
			_selected.clear();
			fireEvent(TreeDataEvent.SELECTION_CHANGED, null, -1, -1);
		}
	}

	/** Going to single mode keeps only the last selected path. */
	public void setMultiple(boolean multiple) {
		if (_multiple == multiple)
			return;
		_multiple = multiple;
		if (!multiple && _selected.size() > 1) {
			Path last = new ArrayList<>(_selected).get(_selected.size() - 1);
			_selected.clear();
			_selected.add(last);
			fireEvent(TreeDataEvent.SELECTION_CHANGED, null, -1, -1);
		}
	}

	public boolean isMultiple() {
		return _multiple;
	}

	// TreeOpenableModel
	public void addOpenPath(int[] path) {
		if (_opened.add(new Path(path)))
			fireNodeEvent(TreeDataEvent.OPEN_CHANGED, path);
	}

	public void removeOpenPath(int[] path) {
		if (_opened.remove(new Path(path)))
			fireNodeEvent(TreeDataEvent.OPEN_CHANGED, path);
	}

	public boolean isPathOpened(int[] path) {
		return _opened.contains(new Path(path));
	}

	// PageableModel: the pages split the root's children
	public int getPageSize() {
		return _pageSize;
	}

	public void setPageSize(int size) {
		if (_pageSize != size) {
			_pageSize = size;
			firePagingEvent();
		}
	}

	public int getActivePage() {
		return _activePage;
	}

	public void setActivePage(int pg) {
		if (_activePage != pg) {
			_activePage = pg;
			firePagingEvent();
		}
	}

	public int getPageCount() {
		return _pageSize > 0 ? Math.max(1, (getTotalSize() + _pageSize - 1) / _pageSize) : 1;
	}

	public int getTotalSize() {
		return _root == null ? 0 : getChildCount(_root);
	}

	public void addPagingEventListener(PagingListener l) {
		_pagingListeners.add(l);
	}

	public void removePagingEventListener(PagingListener l) {
		_pagingListeners.remove(l);
	}

	private void firePagingEvent() {
		PagingEvent evt = new PagingEvent("internalModelEvent", null, this, _activePage);
		for (PagingListener l : new ArrayList<>(_pagingListeners)) {
			try {
				l.onEvent(evt);
			} catch (Exception e) {
				throw UiException.Aide.wrap(e);
			}
		}
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		_pagingListeners = new ArrayList<>();
	}

	/** A path compared by content. */
	private static final class Path implements Serializable {
		private final int[] _path;

		Path(int[] path) {
			_path = path.clone();
		}

		public boolean equals(Object o) {
			return o instanceof Path && Arrays.equals(_path, ((Path) o)._path);
		}

		public int hashCode() {
			return Arrays.hashCode(_path);
		}
	}
}
