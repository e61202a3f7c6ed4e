/*
 * A Set backed by the keys of a ConcurrentHashMap, so adds, removes and lookups can run from many
 * threads and iteration never throws ConcurrentModificationException.
 */
package kd.bos.extension;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程安全的 Set
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

	private final ConcurrentHashMap<E, Boolean> map;

	public ConcurrentHashSet() {
		map = new ConcurrentHashMap<>();
	}

	public ConcurrentHashSet(int initialCapacity) {
		map = new ConcurrentHashMap<>(initialCapacity);
	}

	@Override
	public boolean add(E e) {
		// put returns the previous value, so null means the element was new; a null element throws
		// NullPointerException because ConcurrentHashMap keys can't be null.
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}
}
