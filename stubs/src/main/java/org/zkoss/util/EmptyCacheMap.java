/* Stand-in for the host framework's EmptyCacheMap: a plain replacement written from its callers. */
package org.zkoss.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** A map that stores nothing: put is ignored and get returns null. */
public class EmptyCacheMap<K, V> extends AbstractMap<K, V> implements Serializable {
	@Override
	public V put(K key, V value) {
		return null;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.emptySet();
	}
}
