/* Stand-in for the host framework's TreeModel: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.util.List;

import org.zkoss.zul.event.TreeDataListener;

/** The data of a tree-like component, with listeners told of its changes. */
public interface TreeModel<E> {
	E getRoot();

	E getChild(E parent, int index);

	int getChildCount(E parent);

	boolean isLeaf(E node);

	/** The node at the path of child indexes from the root, or null. */
	E getChild(int[] path);

	/** The path of child indexes from the root to node, or null when it is not in the tree. */
	int[] getPath(E node);

	void addTreeDataListener(TreeDataListener l);

	void removeTreeDataListener(TreeDataListener l);

	/** A copy of the listeners. */
	List<TreeDataListener> getTreeDataListeners();
}
