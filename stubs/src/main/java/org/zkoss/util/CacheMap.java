/* Stand-in for the host framework's CacheMap: a plain replacement written from its callers. */
package org.zkoss.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that drops entries older than lifetime (checked on access) and the eldest entries
 * beyond maxSize.
 */
public class CacheMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private final int _maxSize;
	private final int _lifetime;
	private final LinkedHashMap<K, V> _map = new LinkedHashMap<>();
	/** When each key was put, oldest first. */
	private final LinkedHashMap<Object, Long> _stamps = new LinkedHashMap<>();

	public CacheMap(int maxSize, int lifetimeMillis) {
		_maxSize = maxSize;
		_lifetime = lifetimeMillis;
	}

	private void expire() {
		long limit = System.currentTimeMillis() - _lifetime;
		for (Iterator<Map.Entry<Object, Long>> it = _stamps.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Object, Long> e = it.next();
			if (e.getValue() >= limit)
				break;
			_map.remove(e.getKey());
			it.remove();
		}
	}

	@Override
	public V get(Object key) {
		expire();
		return _map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		expire();
		return _map.containsKey(key);
	}

	@Override
	public V put(K key, V value) {
		expire();
		_stamps.remove(key);
		_stamps.put(key, System.currentTimeMillis());
		V old = _map.put(key, value);
		for (Iterator<Object> it = _stamps.keySet().iterator(); _map.size() > _maxSize && it.hasNext(); ) {
			_map.remove(it.next());
			it.remove();
		}
		return old;
	}

	@Override
	public V remove(Object key) {
		_stamps.remove(key);
		return _map.remove(key);
	}

	@Override
	public void clear() {
		_stamps.clear();
		_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expire();
		return _map.entrySet();
	}
}
