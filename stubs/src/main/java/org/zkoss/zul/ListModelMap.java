/* Stand-in for the host framework's ListModelMap: a plain replacement written from its callers. */
package org.zkoss.zul;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.zkoss.zul.event.ListDataEvent;

/**
 * A list model that is a {@link Map}, kept in insertion order. Its elements are its entries in
 * order, given as (serializable, unmodifiable) {@link Map.Entry} copies, so they equal the map's own
 * entries by key and value. Every change fires a {@link ListDataEvent}; the key/value/entry views
 * are read-only, so all changes go through the map's methods. Equality is identity.
 */
public class ListModelMap<K, V> extends AbstractListModel<Map.Entry<K, V>> implements Map<K, V> {
	private final LinkedHashMap<K, V> _map;

	public ListModelMap(Map<? extends K, ? extends V> map) {
		_map = new LinkedHashMap<>(map);
	}

	// ListModel
	public Map.Entry<K, V> getElementAt(int index) {
		if (index < 0 || index >= _map.size())
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + _map.size());
		Iterator<Map.Entry<K, V>> it = _map.entrySet().iterator();
		for (int i = 0; i < index; i++)
			it.next();
		return new SimpleImmutableEntry<>(it.next());
	}

	public int getSize() {
		return _map.size();
	}

	private int indexOfKey(Object key) {
		int i = 0;
		for (K k : _map.keySet()) {
			if (Objects.equals(k, key))
				return i;
			i++;
		}
		return -1;
	}

	// Map: changes
	public V put(K key, V value) {
		int index = indexOfKey(key);
		if (index < 0) {
			_map.put(key, value);
			index = _map.size() - 1;
			fireEvent(ListDataEvent.INTERVAL_ADDED, index, index);
			return null;
		}
		V old = _map.put(key, value);
		// a selected entry stays selected with its new value
		if (_selection.remove(new SimpleImmutableEntry<>(key, old)))
			_selection.add(new SimpleImmutableEntry<>(key, value));
		fireEvent(ListDataEvent.CONTENTS_CHANGED, index, index);
		return old;
	}

	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> me : m.entrySet())
			put(me.getKey(), me.getValue());
	}

	public V remove(Object key) {
		int index = indexOfKey(key);
		if (index < 0)
			return null;
		V old = _map.remove(key);
		_selection.remove(new SimpleImmutableEntry<>(key, old));
		fireEvent(ListDataEvent.INTERVAL_REMOVED, index, index);
		return old;
	}

	public void clear() {
		int size = _map.size();
		if (size == 0)
			return;
		_map.clear();
		_selection.clear();
		fireEvent(ListDataEvent.INTERVAL_REMOVED, 0, size - 1);
	}

	// Map: reads
	public int size() {
		return _map.size();
	}

	public boolean isEmpty() {
		return _map.isEmpty();
	}

	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return _map.containsValue(value);
	}

	public V get(Object key) {
		return _map.get(key);
	}

	public Set<K> keySet() {
		return Collections.unmodifiableSet(_map.keySet());
	}

	public Collection<V> values() {
		return Collections.unmodifiableCollection(_map.values());
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(_map).entrySet();
	}

	public String toString() {
		return _map.toString();
	}
}
