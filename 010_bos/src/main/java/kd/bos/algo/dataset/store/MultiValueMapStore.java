/*
 * Map store contract where one key collects several values, returned together as a list.
 */
package kd.bos.algo.dataset.store;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

public interface MultiValueMapStore<K, V> extends Closeable {
	
	public void put(K key, V value);
	
	public List<V> get(K key);
	
	public void close();
	
	Iterator<K> keyIterator();

}
