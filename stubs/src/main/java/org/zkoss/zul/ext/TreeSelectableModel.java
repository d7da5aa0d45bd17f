/* Stand-in for the host framework's TreeSelectableModel: a plain replacement written from its callers. */
package org.zkoss.zul.ext;

/** A tree model that keeps which nodes (by path of child indexes from the root) are selected. */
public interface TreeSelectableModel {
	void addSelectionPaths(int[][] paths);

	boolean isPathSelected(int[] path);

	void clearSelection();

	void setMultiple(boolean multiple);

	boolean isMultiple();
}
