/*
 * Adapts one Ehcache cache for a given region and type to the LocalMemoryCache operations. Values
 * are wrapped with ValueHolderFactory's holdValue when stored and unwrapped with originValue when
 * read. A null cache field, set by EhcacheSessionlessCache when the type is removed, makes reads
 * return null, empty or false and makes writes do nothing. remove, removeMapFields and clear also
 * send the operation through EhcacheMemoryCacheClusterNotify; put does not. Manager methods are
 * passed to the owning EhcacheSessionlessCache.
 */
package kd.bos.cache.ehcache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalCacheMonitorInfo;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ehcache.valueholder.ValueHolderFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.ehcache.Cache;
import org.ehcache.core.Ehcache;
import org.ehcache.sizeof.SizeOf;
import org.ehcache.sizeof.impl.UnsafeSizeOf;

public class EhcacheSessionlessCacheWrapper implements LocalSessionCacheRegionManger {

	
	@SuppressWarnings("squid:S1948")
	protected Cache<String, Object> cache;

	private final EhcacheSessionlessCache ehcache;

	private String region;
	private String type;
	
	
	protected EhcacheSessionlessCacheWrapper(String region, String type, Cache<String, Object> cache, EhcacheSessionlessCache ehcache)
	{
		this.region = region;
		this.type = type;
		this.cache = cache;
		this.ehcache = ehcache;
	}

	protected void setCache(Cache<String, Object> cache) {
		this.cache = cache;
	}

	@Override
	public void put(String key, Object value) {
		// The span is opened before the null check, so a put into a removed cache still records a
		// span, but without the key tag.
		try (TraceSpan span = Tracer.create("LocalCache", "put")) {
			if (cache == null) {
				return;
			}
			span.addTag("key",key);
			cache.put(key, ValueHolderFactory.get().holdValue(value));
			return;
		}
		
	}

	@Override
	public Object get(String key) {
		if (cache == null) {
			return null;
		}
		return ValueHolderFactory.get().originValue(cache.get(key));
	}

	private void remove(String key) {
		if (cache == null) {
			return;
		}
		cache.remove(key);
	}
	
	@Override
	public void remove(String... keys) {
		for(String key:keys) {
			remove(key);
		}
		// The notification is sent even when the cache is null and nothing was removed locally.
		EhcacheMemoryCacheClusterNotify.notifySync("remove", region, type, keys);
	}


	@Override
	public void removeMapFields(String key, String... fields) {
		_removeMapFields(key,fields);
		EhcacheMemoryCacheClusterNotify.notifySync("removeMapFields", region, type, key,fields);
	}
	
	private void _removeMapFields(String key, String... fields) {
		if(cache == null) {
			return;
		}
		// Fields are removed from the Map that originValue returns, and nothing is written back.
		// The cached entry therefore changes only if that Map is the object held in the cache.
		Object o = ValueHolderFactory.get().originValue(cache.get(key));
		if(o instanceof Map){
			Map m = (Map) o;
			for(String field:fields){
				m.remove(field);
			}
		}
	}

	@Override
	public boolean contains(String key) {
		if (cache == null) {
			return false;
		}
		// A key that is present but unwraps to null is removed from the cache and reported as
		// absent.
		boolean isContainsKey = cache.containsKey(key);
		if(isContainsKey){
			Object o = get(key);
			if(o == null){
				cache.remove(key);
				return false;
			}
			return true;
		}
		
		return false;
	}

	@Override
	public Map<String,Object> get(String... keys) {
		if (cache == null) {
			return Collections.emptyMap();
		}
		HashMap<String,Object> map = new HashMap<>();
		for(String key:keys) {
			// Keys with no entry are still put in the result, holding whatever originValue returns
			// for null.
			map.put(key, ValueHolderFactory.get().originValue(cache.get(key)));
		}
		return map;
	}

	@Override
	public void destory() {
		ehcache.destory();
	}

	@Override
	public LocalMemoryCache getOrCreateCache(String type)
	{
		return ehcache.getOrCreateCache(type);
	}
	
	@Override
	public LocalMemoryCache getCache(String type)
	{
		return ehcache.getCache(type);
	}
	
	@Override
	public void removeType(String type)
	{
		ehcache.removeType(type);
	}
	
	@Override
	public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig) {
		return ehcache.getOrCreateCache(type,cacheConfig);
	}
	
	@Override
	public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig) {
		return ehcache.createOrReplaceCache(type,cacheConfig);
	}
	
	@Override
	public void clear() {
		if (cache != null) {
			cache.clear();
		}
		EhcacheMemoryCacheClusterNotify.notifySync("clear", region, type);
	}
	
	/**
	 * For applying a change locally without sending another cluster notification.
	 */
	public void clearWithOutNotify() {
		if (cache != null) {
			cache.clear();
		}
	}

	@Override
	public Map<String, EhcacheSessionlessCacheWrapper> getCaches() {
		return null;
	}
	
	/**
	 * Used only by setStatics to measure the deep size of keys and stored values.
	 */
	SizeOf sizeof = new UnsafeSizeOf(); 
	
	public void setStatics(LocalCacheMonitorInfo cmonitor) {
		// The cast requires the cache to be an Ehcache instance. Values are measured in their
		// stored, holder-wrapped form, so the reported sizes include the holders.
		Ehcache<String, Object> ech = (Ehcache<String, Object>) cache;
		AtomicInteger counts = new AtomicInteger(0);
		AtomicLong keySize = new AtomicLong(0);
		AtomicLong valueSize = new AtomicLong(0);
		Set<String> keys = new HashSet<>();
		ech.forEach(k->{
			counts.incrementAndGet();
			keySize.addAndGet(sizeof.deepSizeOf(k.getKey()));
			valueSize.addAndGet(sizeof.deepSizeOf(k.getValue()));
			keys.add(k.getKey());
		});
		
		cmonitor.setCounts(counts.get());
		cmonitor.setKeysize(keySize.get());
		cmonitor.setValuesize(valueSize.get());
	}
	
}
