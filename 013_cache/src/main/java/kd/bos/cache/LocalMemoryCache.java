/*
 * Key-value operations on one in-JVM cache, including removal of single fields inside a stored map
 * value.
 */
package kd.bos.cache;

import java.util.Map;

/**
 * A cache in this JVM's memory.
 */
public interface LocalMemoryCache {

	void put(String key, Object value);

	Object get(String key);

	Map<String, Object> get(String... keys);

	boolean contains(String key);

	void remove(String... keys);

	void removeMapFields(String key, String... fields);

	void clear();

	void destory();
}
