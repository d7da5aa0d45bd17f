/* Stand-in for the host framework's DefaultTreeModel: a plain replacement written from its callers. */
package org.zkoss.zul;

/** A tree model of {@link TreeNode}s; the structure is the nodes' own. */
public class DefaultTreeModel<E> extends AbstractTreeModel<TreeNode<E>> {
	/** Makes this the model of root and of all its descendants. */
	public DefaultTreeModel(TreeNode<E> root) {
		super(root);
		root.setModel(this);
	}

	public TreeNode<E> getChild(TreeNode<E> parent, int index) {
		return parent.getChildAt(index);
	}

	public int getChildCount(TreeNode<E> parent) {
		return parent.getChildCount();
	}

	public boolean isLeaf(TreeNode<E> node) {
		return node.isLeaf();
	}
}
