/* Stand-in for the host framework's SelectionControl: a plain replacement written from its callers. */
package org.zkoss.zul.ext;

/** Decides which elements may be selected, and selects or deselects them all at once. */
public interface SelectionControl<E> {
	boolean isSelectable(E e);

	void setSelectAll(boolean selectAll);

	boolean isSelectAll();
}
