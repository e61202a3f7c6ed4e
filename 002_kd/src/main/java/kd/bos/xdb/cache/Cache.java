/*
 * Contract for one layer in a chain of caches keyed by type name and key. Each layer knows its
 * parent and its depth level.
 */
package kd.bos.xdb.cache;

import java.util.function.Function;

import kd.bos.xdb.util.Closeable;

public interface Cache extends Closeable {
	void initCacheSize(String type, int size);

	/**
	 * @see java.util.Map#computeIfAbsent(Object, Function)
	 */
	<T> T setIfAbsent(String type, Object key, Function<Object, Object> mappingFunction);

	void set(String type, Object key, Object value);

	<T> T get(String type, Object key);

	void remove(String type, Object key);

	void clear(String type);

	void clearAll();

	Cache getParent();

	int getLevel();
}
