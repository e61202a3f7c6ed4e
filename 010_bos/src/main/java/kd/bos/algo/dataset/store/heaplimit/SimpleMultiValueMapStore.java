/*
 * Groups every value put under a key into that key's list, so duplicate values are kept. get
 * returns null for a key never put, and close empties the map.
 */
package kd.bos.algo.dataset.store.heaplimit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.store.MultiValueMapStore;

/**
 * A key to value-list store on the heap; values keep their insertion order.
 */
public class SimpleMultiValueMapStore<K, V> implements MultiValueMapStore<K, V> {

	private HashMap<K, List<V>> map = new HashMap<>();

	@Override
	public void put(K key, V value) {
		// Lists start with capacity 2 and grow as values arrive.
		map.computeIfAbsent(key, k -> new ArrayList<>(2)).add(value);
	}

	@Override
	public List<V> get(K key) {
		return map.get(key);
	}

	@Override
	public void close() {
		map.clear();
	}

	@Override
	public Iterator<K> keyIterator() {
		return map.keySet().iterator();
	}
}
