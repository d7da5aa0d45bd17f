/* Stand-in for the host framework's Selectable: a plain replacement written from its callers. */
package org.zkoss.zul.ext;

import java.util.Collection;
import java.util.Set;

/** A model that keeps a selection of its elements. */
public interface Selectable<E> {
	Set<E> getSelection();

	void setSelection(Collection<? extends E> selection);

	boolean isSelected(Object obj);

	boolean isSelectionEmpty();

	/** Returns whether the selection changed. */
	boolean addToSelection(E obj);

	/** Returns whether the selection changed. */
	boolean removeFromSelection(Object obj);

	void clearSelection();

	void setMultiple(boolean multiple);

	boolean isMultiple();

	SelectionControl<E> getSelectionControl();
}
