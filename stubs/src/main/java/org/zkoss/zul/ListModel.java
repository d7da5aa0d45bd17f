/* Stand-in for the host framework's ListModel: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.util.List;

import org.zkoss.zul.event.ListDataListener;

/** The data of a list-like component, with listeners told of its changes. */
public interface ListModel<E> {
	E getElementAt(int index);

	int getSize();

	void addListDataListener(ListDataListener l);

	void removeListDataListener(ListDataListener l);

	/** A copy of the listeners. */
	List<ListDataListener> getListDataListeners();
}
