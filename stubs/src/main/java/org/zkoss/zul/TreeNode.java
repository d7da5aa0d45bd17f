/* Stand-in for the host framework's TreeNode: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.util.List;

/** A node of a {@link DefaultTreeModel}: its data, its children (null for a leaf) and its links. */
public interface TreeNode<E> {
	E getData();

	void setData(E data);

	/** The live list of children, or null for a leaf. */
	List<TreeNode<E>> getChildren();

	TreeNode<E> getChildAt(int index);

	int getChildCount();

	boolean isLeaf();

	TreeNode<E> getParent();

	void setParent(TreeNode<E> parent);

	DefaultTreeModel<E> getModel();

	/** Sets the model of this node and of all its descendants. */
	void setModel(DefaultTreeModel<E> model);

	void add(TreeNode<E> child);

	void insert(TreeNode<E> child, int index);

	void remove(int index);

	void remove(TreeNode<E> child);
}
