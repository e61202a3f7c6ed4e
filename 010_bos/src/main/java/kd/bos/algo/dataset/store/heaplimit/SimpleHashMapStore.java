/*
 * Implements HashMapStore directly over a java.util.HashMap. A later put for a key replaces the
 * earlier value, get gives null for an absent key, and close empties the map.
 */
package kd.bos.algo.dataset.store.heaplimit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.dataset.store.HashMapStore;

/**
 * A hash map store on the heap.
 */
public class SimpleHashMapStore<K, V> implements HashMapStore<K, V> {

	private HashMap<K, V> map = new HashMap<>();

	@Override
	public void put(K key, V value) {
		map.put(key, value);
	}

	@Override
	public V get(K key) {
		return map.get(key);
	}

	@Override
	public void close() {
		map.clear();
	}

	@Override
	public Collection<V> values() {
		// A live view of the map's values, not a snapshot.
		return map.values();
	}

	@Override
	public Iterator<Map.Entry<K, V>> entryIterator() {
		return map.entrySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}
