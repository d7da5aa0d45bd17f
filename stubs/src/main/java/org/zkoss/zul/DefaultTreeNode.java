/* Stand-in for the host framework's DefaultTreeNode: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zkoss.zul.event.TreeDataEvent;

/**
 * A node holding data: a branch when made with a children collection (even an empty one), else a
 * leaf. Adding, inserting and removing children (also through {@link #getChildren()}) and setting the
 * data fire {@link TreeDataEvent}s on the model the node belongs to.
 */
public class DefaultTreeNode<E> implements TreeNode<E>, Serializable {
	private E _data;
	/** null for a leaf */
	private final List<TreeNode<E>> _children;
	private TreeNode<E> _parent;
	private DefaultTreeModel<E> _model;

	/** A leaf. */
	public DefaultTreeNode(E data) {
		this(data, null);
	}

	/** A branch when children is not null (even if empty), else a leaf. */
	public DefaultTreeNode(E data, Collection<? extends TreeNode<E>> children) {
		_data = data;
		if (children == null) {
			_children = null;
		} else {
			_children = new ArrayList<>(children);
			for (TreeNode<E> child : _children)
				child.setParent(this);
		}
	}

	public E getData() {
		return _data;
	}

	public void setData(E data) {
		_data = data;
		if (_model == null)
			return;
		int[] path = _model.getPath(this);
		if (path == null)
			return;
		if (path.length == 0) {
			_model.fireEvent(TreeDataEvent.CONTENTS_CHANGED, null, -1, -1);
		} else {
			int index = path[path.length - 1];
			int[] parentPath = new int[path.length - 1];
			System.arraycopy(path, 0, parentPath, 0, parentPath.length);
			_model.fireEvent(TreeDataEvent.CONTENTS_CHANGED, parentPath, index, index);
		}
	}

	/** A live list: its changes go through {@link #insert} and {@link #remove(int)}. Null for a leaf. */
	public List<TreeNode<E>> getChildren() {
		return _children == null ? null : new ChildList();
	}

	public TreeNode<E> getChildAt(int index) {
		return _children == null ? null : _children.get(index);
	}

	public int getChildCount() {
		return _children == null ? 0 : _children.size();
	}

	public boolean isLeaf() {
		return _children == null;
	}

	public TreeNode<E> getParent() {
		return _parent;
	}

	public void setParent(TreeNode<E> parent) {
		_parent = parent;
	}

	public DefaultTreeModel<E> getModel() {
		return _model;
	}

	public void setModel(DefaultTreeModel<E> model) {
		_model = model;
		if (_children != null)
			for (TreeNode<E> child : _children)
				child.setModel(model);
	}

	public void add(TreeNode<E> child) {
		insert(child, getChildCount());
	}

	/** Moves child here from its former parent, if any. */
	public void insert(TreeNode<E> child, int index) {
		if (_children == null)
			throw new UnsupportedOperationException("A leaf node cannot have children");
		if (child.getParent() != null)
			child.getParent().remove(child);
		_children.add(index, child);
		child.setParent(this);
		child.setModel(_model);
		fireChildEvent(TreeDataEvent.INTERVAL_ADDED, index);
	}

	public void remove(int index) {
		if (_children == null)
			throw new IndexOutOfBoundsException("A leaf node has no children");
		TreeNode<E> child = _children.remove(index);
		child.setParent(null);
		child.setModel(null);
		fireChildEvent(TreeDataEvent.INTERVAL_REMOVED, index);
	}

	public void remove(TreeNode<E> child) {
		int index = _children == null ? -1 : _children.indexOf(child);
		if (index >= 0)
			remove(index);
	}

	private void fireChildEvent(int type, int index) {
		if (_model != null) {
			int[] path = _model.getPath(this);
			if (path != null)
				_model.fireEvent(type, path, index, index);
		}
	}

	private class ChildList extends AbstractList<TreeNode<E>> {
		public TreeNode<E> get(int index) {
			return _children.get(index);
		}

		public int size() {
			return _children.size();
		}

		public void add(int index, TreeNode<E> child) {
			insert(child, index);
		}

		public TreeNode<E> remove(int index) {
			TreeNode<E> child = _children.get(index);
			DefaultTreeNode.this.remove(index);
			return child;
		}

		public TreeNode<E> set(int index, TreeNode<E> child) {
			TreeNode<E> old = remove(index);
			insert(child, index);
			return old;
		}
	}
}
