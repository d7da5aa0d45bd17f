/* Stand-in for the host framework's TreeOpenableModel: a plain replacement written from its callers. */
package org.zkoss.zul.ext;

/** A tree model that keeps which nodes (by path of child indexes from the root) are open. */
public interface TreeOpenableModel {
	void addOpenPath(int[] path);

	void removeOpenPath(int[] path);

	boolean isPathOpened(int[] path);
}
