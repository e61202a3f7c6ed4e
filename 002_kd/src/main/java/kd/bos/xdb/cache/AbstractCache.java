/*
 * A base two-level store in which each type name maps to its own LRU-bounded synchronized map,
 * created on first access with the configured default size. All reads, writes and removals go
 * through getTypeMap, so even reading a type leaves an empty map behind. Clearing a type drops its
 * whole map.
 */
package kd.bos.xdb.cache;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.util.LRUCacheMap;

public abstract class AbstractCache implements Cache {
	protected int level = 1;
	protected final Map<String, Map<Object, Object>> maps = new ConcurrentHashMap<>(128);

	@Override
	public void initCacheSize(String type, int cacheSize) {
		// cache size
		Object synchronizedMap = getTypeMap(type);

		try {
			// Collections.synchronizedMap keeps its backing map in a field named m. Reflection
			// reaches the LRUCacheMap behind it so its size can be changed in place, and any
			// failure is rethrown through ExceptionUtil.
			Field f = synchronizedMap.getClass().getDeclaredField("m");
			f.setAccessible(true);

			LRUCacheMap map = (LRUCacheMap) f.get(synchronizedMap);

			map.setCacheSize(cacheSize);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public Map<Object, Object> getTypeMap(String type) {
		Map<Object, Object> ret = maps.get(type);
		if (ret == null) {
			ret = maps.computeIfAbsent(type,
					k -> Collections.synchronizedMap(new LRUCacheMap<>(XDBConfig.get().getCacheDefaultSize())));
		}
		return ret;
	}

	@Override
	public <T> T setIfAbsent(String type, Object key, Function<Object, Object> mappingFunction) {
		return (T) getTypeMap(type).computeIfAbsent(key, mappingFunction);
	}

	@Override
	public void set(String type, Object key, Object value) {
		getTypeMap(type).put(key, value);
	}

	@Override
	public <T> T get(String type, Object key) {
		return (T) getTypeMap(type).get(key);
	}

	@Override
	public void remove(String type, Object key) {
		getTypeMap(type).remove(key);
	}

	@Override
	public void clear(String type) {
		maps.remove(type);
	}

	@Override
	public void clearAll() {
		maps.clear();
	}

	@Override
	public int getLevel() {
		return level;
	}
}
