/* Stand-in for the host framework's SimpleListModel: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list model over a fixed copy of a list or an array. Its sub-model (auto-complete) holds the
 * elements whose text starts with the given value, ignoring case.
 */
public class SimpleListModel<E> extends AbstractListModel<E> implements ListSubModel<E> {
	private final List<E> _data;

	public SimpleListModel(List<? extends E> data) {
		_data = new ArrayList<>(data);
	}

	public SimpleListModel(E[] data) {
		_data = new ArrayList<>(Arrays.asList(data));
	}

	public E getElementAt(int index) {
		return _data.get(index);
	}

	public int getSize() {
		return _data.size();
	}

	/** The elements whose toString() starts with value (all when value is null or empty), at most nRows of them (no limit when negative). */
	public ListModel<E> getSubModel(Object value, int nRows) {
		String prefix = value == null ? "" : String.valueOf(value).toLowerCase();
		List<E> matches = new ArrayList<>();
		for (E e : _data) {
			if (nRows >= 0 && matches.size() >= nRows)
				break;
			if (String.valueOf(e).toLowerCase().startsWith(prefix))
				matches.add(e);
		}
		return new ListModelList<>(matches);
	}
}
