package kd.bos.algo.dataset.store;

import java.io.Closeable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Key-value store created through StoreFactory. It is Closeable, so callers must close it when
 * done.
 */
public interface HashMapStore<K, V> extends Closeable {

	public void put(K key, V value);
	
	public V get(K key);
	
	public void close();
	
	public Collection<V> values();
	
	/**
	 * Should support iterator internal implements such as simple 'transfer',
	 * 'disk store' implements.
	 */
	Iterator<Map.Entry<K, V>> entryIterator();
	
	public int size();

}
