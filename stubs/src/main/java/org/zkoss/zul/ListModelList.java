/* Stand-in for the host framework's ListModelList: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.zkoss.zul.event.ListDataEvent;

/**
 * A list model that is a {@link List}: every change fires a {@link ListDataEvent} (INTERVAL_ADDED,
 * INTERVAL_REMOVED or CONTENTS_CHANGED with its indexes), and removed elements leave the selection.
 * Equality is identity, as a model is a key of its binder's maps.
 */
public class ListModelList<E> extends AbstractListModel<E> implements List<E> {
	private final List<E> _list;

	public ListModelList() {
		_list = new ArrayList<>();
	}

	public ListModelList(int initialCapacity) {
		_list = new ArrayList<>(initialCapacity);
	}

	public ListModelList(Collection<? extends E> c) {
		_list = new ArrayList<>(c);
	}

	public ListModelList(E[] array) {
		_list = new ArrayList<>(Arrays.asList(array));
	}

	// ListModel
	public E getElementAt(int index) {
		return _list.get(index);
	}

	public int getSize() {
		return _list.size();
	}

	// List: changes
	public void add(int index, E e) {
		_list.add(index, e);
		fireEvent(ListDataEvent.INTERVAL_ADDED, index, index);
	}

	public boolean add(E e) {
		add(_list.size(), e);
		return true;
	}

	public boolean addAll(Collection<? extends E> c) {
		return addAll(_list.size(), c);
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		int n = c.size();
		if (n == 0)
			return false;
		_list.addAll(index, c);
		fireEvent(ListDataEvent.INTERVAL_ADDED, index, index + n - 1);
		return true;
	}

	public E set(int index, E e) {
		E old = _list.set(index, e);
		dropFromSelection(old);
		fireEvent(ListDataEvent.CONTENTS_CHANGED, index, index);
		return old;
	}

	public E remove(int index) {
		E old = _list.remove(index);
		dropFromSelection(old);
		fireEvent(ListDataEvent.INTERVAL_REMOVED, index, index);
		return old;
	}

	public boolean remove(Object o) {
		int index = _list.indexOf(o);
		if (index < 0)
			return false;
		remove(index);
		return true;
	}

	public boolean removeAll(Collection<?> c) {
		return view().removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return view().retainAll(c);
	}

	public void clear() {
		int size = _list.size();
		if (size == 0)
			return;
		_list.clear();
		_selection.clear();
		fireEvent(ListDataEvent.INTERVAL_REMOVED, 0, size - 1);
	}

	/** An element no longer in the list leaves the selection. */
	private void dropFromSelection(Object o) {
		if (!_list.contains(o))
			_selection.remove(o);
	}

	// List: reads
	public E get(int index) {
		return _list.get(index);
	}

	public int size() {
		return _list.size();
	}

	public boolean isEmpty() {
		return _list.isEmpty();
	}

	public boolean contains(Object o) {
		return _list.contains(o);
	}

	public boolean containsAll(Collection<?> c) {
		return _list.containsAll(c);
	}

	public int indexOf(Object o) {
		return _list.indexOf(o);
	}

	public int lastIndexOf(Object o) {
		return _list.lastIndexOf(o);
	}

	public Object[] toArray() {
		return _list.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return _list.toArray(a);
	}

	// List: views whose changes go through the methods above (so they fire events too)
	public Iterator<E> iterator() {
		return view().iterator();
	}

	public ListIterator<E> listIterator() {
		return view().listIterator();
	}

	public ListIterator<E> listIterator(int index) {
		return view().listIterator(index);
	}

	public List<E> subList(int fromIndex, int toIndex) {
		return view().subList(fromIndex, toIndex);
	}

	private List<E> view() {
		return new View();
	}

	private class View extends AbstractList<E> {
		public E get(int index) {
			return _list.get(index);
		}

		public int size() {
			return _list.size();
		}

		public E set(int index, E e) {
			return ListModelList.this.set(index, e);
		}

		public void add(int index, E e) {
			ListModelList.this.add(index, e);
		}

		public E remove(int index) {
			return ListModelList.this.remove(index);
		}
	}

	public String toString() {
		return _list.toString();
	}
}
