/*
 * Backs the set with an LRUCacheMap whose keys are the elements and whose values are always
 * Boolean.TRUE, so size and iteration come from the map.
 */
package kd.bos.xdb.util;

import java.util.AbstractSet;
import java.util.Iterator;

import kd.bos.util.LRUCacheMap;

/**
 * A set that keeps the last cacheSize elements it was given or asked about.
 */
public class LRUCacheSet<E> extends AbstractSet<E> {

	private final LRUCacheMap<E, Boolean> map;

	public LRUCacheSet(int cacheSize) {
		this.map = new LRUCacheMap<>(cacheSize);
	}

	@Override
	public boolean add(E e) {
		// Stored values are never null, so put returns null only for a new key, and add reports
		// whether the element was absent.
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return map.get(o) != null;
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}
