/* Stand-in for the host framework's AbstractListModel: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.event.PagingEvent;
import org.zkoss.zul.event.PagingListener;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.SelectionControl;

/**
 * The base of the list models: data listeners, a selection (single mode keeps only the last added
 * element) and a paging state (page size -1 until set). Subclasses give the elements and call
 * {@link #fireEvent} when they change.
 */
public abstract class AbstractListModel<E> implements ListModel<E>, Selectable<E>, PageableModel, Serializable {
	private final List<ListDataListener> _listeners = new ArrayList<>();
	/** Not serialized: paging listeners are the paging components' own. */
	private transient List<PagingListener> _pagingListeners = new ArrayList<>();
	/** The selected elements; subclasses drop removed elements from it. */
	protected final Set<E> _selection = new LinkedHashSet<>();
	private boolean _multiple;
	private int _pageSize = -1;
	private int _activePage = 0;
	private final SelectionControl<E> _ctrl = new DefaultSelectionControl();

	/** Tells every data listener (a copy of the list, so they may remove themselves). */
	protected void fireEvent(int type, int index0, int index1) {
		ListDataEvent evt = new ListDataEvent(this, type, index0, index1);
		for (ListDataListener l : new ArrayList<>(_listeners))
			l.onChange(evt);
	}

	private void fireSelectionChanged() {
		fireEvent(ListDataEvent.SELECTION_CHANGED, -1, -1);
	}

	public void addListDataListener(ListDataListener l) {
		_listeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		_listeners.remove(l);
	}

	public List<ListDataListener> getListDataListeners() {
		return new ArrayList<>(_listeners);
	}

	// Selectable
	public Set<E> getSelection() {
		return Collections.unmodifiableSet(_selection);
	}

	public void setSelection(Collection<? extends E> selection) {
		Set<E> next = new LinkedHashSet<>();
		for (E e : selection) {
			if (!_multiple)
				next.clear();
			next.add(e);
		}
		if (!next.equals(_selection)) {
			_selection.clear();
			_selection.addAll(next);
			fireSelectionChanged();
		}
	}

	public boolean isSelected(Object obj) {
		return _selection.contains(obj);
	}

	public boolean isSelectionEmpty() {
		return _selection.isEmpty();
	}

	public boolean addToSelection(E obj) {
		if (_selection.contains(obj))
			return false;
		if (!_multiple)
			_selection.clear();
		_selection.add(obj);
		fireSelectionChanged();
		return true;
	}

	public boolean removeFromSelection(Object obj) {
		if (!_selection.remove(obj))
			return false;
		fireSelectionChanged();
		return true;
	}

	public void clearSelection() {
		if (!_selection.isEmpty()) {
			_selection.clear();
			fireSelectionChanged();
		}
	}

	/** Going to single mode keeps only the last selected element. */
	public void setMultiple(boolean multiple) {
		if (_multiple == multiple)
			return;
		_multiple = multiple;
		if (!multiple && _selection.size() > 1) {
			E last = new ArrayList<>(_selection).get(_selection.size() - 1);
			_selection.clear();
			_selection.add(last);
			fireSelectionChanged();
		}
	}

	public boolean isMultiple() {
		return _multiple;
	}

	public SelectionControl<E> getSelectionControl() {
		return _ctrl;
	}

	/** Every element is selectable; select all selects (or deselects) every element. */
	private class DefaultSelectionControl implements SelectionControl<E>, Serializable {
		public boolean isSelectable(E e) {
			return true;
		}

		public void setSelectAll(boolean selectAll) {
			if (selectAll) {
				List<E> all = new ArrayList<>();
				for (int i = 0, size = getSize(); i < size; i++)
					all.add(getElementAt(i));
				setSelection(all);
			} else {
				clearSelection();
			}
		}

		public boolean isSelectAll() {
			int size = getSize();
			if (size == 0)
				return false;
			for (int i = 0; i < size; i++)
				if (!_selection.contains(getElementAt(i)))
					return false;
			return true;
		}
	}

	// PageableModel
	public int getPageSize() {
		return _pageSize;
	}

	public void setPageSize(int size) {
		if (_pageSize != size) {
			_pageSize = size;
			firePagingEvent();
		}
	}

	public int getActivePage() {
		return _activePage;
	}

	public void setActivePage(int pg) {
		if (_activePage != pg) {
			_activePage = pg;
			firePagingEvent();
		}
	}

	public int getPageCount() {
		return _pageSize > 0 ? Math.max(1, (getTotalSize() + _pageSize - 1) / _pageSize) : 1;
	}

	public int getTotalSize() {
		return getSize();
	}

	public void addPagingEventListener(PagingListener l) {
		_pagingListeners.add(l);
	}

	public void removePagingEventListener(PagingListener l) {
		_pagingListeners.remove(l);
	}

	private void firePagingEvent() {
		PagingEvent evt = new PagingEvent("internalModelEvent", null, this, _activePage);
		for (PagingListener l : new ArrayList<>(_pagingListeners)) {
			try {
				l.onEvent(evt);
			} catch (Exception e) {
				throw UiException.Aide.wrap(e);
			}
		}
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		_pagingListeners = new ArrayList<>();
	}
}
