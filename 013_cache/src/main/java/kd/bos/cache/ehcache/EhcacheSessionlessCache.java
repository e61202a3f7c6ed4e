/*
 * Manages named Ehcache heap caches under one region, each reached through an
 * EhcacheSessionlessCacheWrapper kept in cacheMap under the key region-type. Settings come from
 * the static configMap, which is filled once from CacheConfig region and queue definitions and
 * extended at runtime by the config-taking create methods. Caches are built lazily and registered
 * with the shared CacheManager from EhcacheFactory under the same region-type name. The plain put,
 * get, remove and clear methods act on the default type, creating it on demand.
 */
package kd.bos.cache.ehcache;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ehcache.config.CacheConfig;
import kd.bos.cache.ehcache.config.RegionDef;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;

public class EhcacheSessionlessCache implements LocalSessionCacheRegionManger {
	
	private static Log log =  LogFactory.getLog(EhcacheSessionlessCache.class);

	/**
	 * Joins region and type names. Config keys use the same form, so region "a" with queue "b"
	 * gives "a-b", the same key makeInnerRegion("b") yields on region "a".
	 */
	public static final char REGIONTYPESPILTCHAR = '-';

	private String _region = "";
	
	public EhcacheSessionlessCache(String region)
	{
		if(region != null)
			this._region = region;
	}

	/**
	 * Per-cache settings. isTimeToLive is only set from a CacheConfigInfo, so entries loaded from
	 * CacheConfig keep false and use idle expiry.
	 */
	private static class CacheProperites {
		private int timeout;//过期时间
		private int maxHeapSize; // heap大小
		private int maxItemSize; // 最大数量
		private String name; //名称
		private boolean isTimeToLive = false; //是否因存活时间
		
		public String toString() {
			return "name:"+ name + ", timeout:" + timeout + ", maxHeapSize:" + maxHeapSize + ", maxItemSize:" + maxItemSize+",isTimeToLive:" + isTimeToLive;
		}
	}
	
	/**
	 * Keyed by bare region name or by region-type; static, so all instances share it.
	 */
	private static Map<String,CacheProperites> configMap;

	/**
	 * A failure while loading is only logged, so the class still loads. Regions that were not
	 * loaded then fail later in getCache with a systemError.
	 */
	static
	{
		try{
			configMap = new ConcurrentHashMap<String,CacheProperites>();
			initConfig();
		}
		catch(Throwable e)
		{
			log.error(e);
		}
	}
	
	private static void initConfig(){
		List<RegionDef> regionList = CacheConfig.get().getRegions();
		regionList.forEach(v->{
			CacheProperites cp = new CacheProperites();
			cp.timeout = v.getTimeout();
			cp.maxHeapSize = v.getMaxHeapSize();
			cp.maxItemSize = v.getMaxItemSize();
			cp.name = v.getName();
			configMap.put(cp.name, cp);
			v.getQueues().forEach(vt->{
				CacheProperites cpt = new CacheProperites();
				cpt.timeout = vt.getTimeout();
				cpt.maxHeapSize = vt.getMaxHeapSize();
				cpt.maxItemSize = vt.getMaxItemSize();
				cpt.name = vt.getName();
				configMap.put(cp.name+REGIONTYPESPILTCHAR+cpt.name, cpt);
			});
			
		});
	}

	/**
	 * One wrapper per region-type key. A wrapper whose cache was set to null by innerRemoveCache
	 * is kept and gets a fresh cache on the next create.
	 */
	private ConcurrentHashMap<String, EhcacheSessionlessCacheWrapper> cacheMap = new ConcurrentHashMap<>();

	/**
	 * Blank or null types map to "default", e.g. region "sess" with type null gives
	 * "sess-default".
	 */
	private final String makeInnerRegion(String type) {
		if(type == null || type.trim().length() == 0) {
			type = "default";
		}
		return _region + REGIONTYPESPILTCHAR + type;
	}

	@Override
	public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig)
	{
		// Dropping the old cache and its manager registration first makes the getCache call below
		// rebuild it with the new settings.
		innerRemoveCache(type);
		String region = makeInnerRegion(type);
		final CacheProperites cp = new CacheProperites();
		cp.name = type;
		cp.timeout = cacheConfig.getTimeout();
		cp.maxHeapSize = cacheConfig.getMaxMemSize();
		cp.maxItemSize = cacheConfig.getMaxItemSize();
		cp.isTimeToLive = cacheConfig.isTimeToLive();
		configMap.put(region, cp);
		return getCache(type, true);
	}
	
	
	@Override
	public LocalMemoryCache getOrCreateCache(String type) {
		return getCache(type,true);
	}
	
	@Override
	public LocalMemoryCache getCache(String type) {
		return getCache(type,false);
	}

	/**
	 * Double-checked creation: a lock-free read, then a recheck under the cacheMap lock so only
	 * one thread builds a cache. Without the create flag, the result may be null or a wrapper
	 * whose cache is null.
	 */
	private EhcacheSessionlessCacheWrapper getCache(String type, boolean createIfNotExists) {
		final String region = makeInnerRegion(type);
		EhcacheSessionlessCacheWrapper cacheWrapper = cacheMap.get(region);
		if ((cacheWrapper == null || cacheWrapper.cache == null) && createIfNotExists) {
			synchronized (cacheMap) {
				cacheWrapper = cacheMap.get(region);
				if (cacheWrapper == null || cacheWrapper.cache == null ) {
					CacheProperites cp = configMap.get(region);
					if (cp == null) {
						// Falls back to the settings of the bare region when the type has no entry
						// of its own.
						cp = configMap.get(_region);
						if(cp == null) {
							throw new KDException(BosErrorCode.systemError, "not config cache region of " + _region + " , type of " + type);
						}
					}
					// The timeout becomes the expiry in seconds, so zero or a negative value is
					// rejected before any cache is built.
					if (cp.timeout <= 0 ) {
						throw new KDException(BosErrorCode.systemError, " cache config error , region of " + _region + " , type of " + type + ", config:" + cp);
					}
					Cache<String, Object> cache = newCache(region, cp.timeout , cp.maxHeapSize,cp.maxItemSize,cp.isTimeToLive);
					if (cacheWrapper != null)
						cacheWrapper.setCache(cache);
					else {
						cacheWrapper = new EhcacheSessionlessCacheWrapper(_region, type, cache, this);
						cacheMap.put(region, cacheWrapper);
					}
				}
				
			}
		}
		return cacheWrapper;
	}

	/**
	 * Read once at class load; "heap" limits by megabytes, and any other value limits by entry
	 * count.
	 */
	private static final String LIMIT_TYPE =  System.getProperty("ehcache.limit.type", "items");
	
	@SuppressWarnings("unchecked")
	private Cache<String, Object> newCache(String region, int timeout, int maxHeapSize, int maxItemSize , boolean timeToLive) {
		CacheManager manager = EhcacheFactory.getCacheManager();
		ResourcePoolsBuilder builder = null;
		if("heap".equals(LIMIT_TYPE)) {//基于heap大小
			builder = ResourcePoolsBuilder.newResourcePoolsBuilder().heap(maxHeapSize, MemoryUnit.MB);
		}else {
			// A configured count below 1 is replaced by ehcache.limit.maxitems, which is 6000 when
			// that property is unset.
			if(maxItemSize < 1) {
				maxItemSize = Integer.parseInt(System.getProperty("ehcache.limit.maxitems","6000"));
			}
			builder = ResourcePoolsBuilder.heap(maxItemSize);
		}
		
		ExpiryPolicy<Object, Object> expiryPolicy = null;
		// Time-to-live expires an entry timeout seconds after it is written; time-to-idle expires
		// it timeout seconds after its last access.
		if(timeToLive){
			expiryPolicy = ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(timeout));
		}else{
			expiryPolicy = ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(timeout));
		}
		
		// The cache alias is the region-type key, which is also the name innerRemoveCache and
		// destory use to remove it from the manager.
		Cache<String, Object> cache = manager.createCache(region, CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Object.class, builder)
				.withExpiry(expiryPolicy).build());
		//如果开启监控，记录创建时的异常栈
		if(Boolean.parseBoolean(System.getProperty("ehcahce.created.monitor.enable", "false"))){
			log.warn("createlocalcache_trace",new Exception(region));
		}
		return cache;
	}
	
    /**
     * Clearing through the wrapper also sends a cluster clear notification. Setting the wrapper's
     * cache to null makes existing holders of the wrapper see empty results instead of a cache
     * that has been removed.
     */
    private void innerRemoveCache(String type)
    {
    	String region = makeInnerRegion(type);
        EhcacheSessionlessCacheWrapper cacheWrapper = cacheMap.get(region);
        if (cacheWrapper != null)
        {
            cacheWrapper.clear();
            cacheWrapper.setCache(null);
        }
        CacheManager manager = EhcacheFactory.getCacheManager();
        manager.removeCache(region);
    }
    
    
    @Override
    public void put(String key, Object value) {
        // All single-cache operations below work on the default type, creating it on first use.
        getOrCreateCache(null).put(key, value);
    }
    
    @Override
    public Object get(String key) {
        return getOrCreateCache(null).get(key);
    }

    @Override
    public boolean contains(String key) {
        return getOrCreateCache(null).contains(key);
    }
    
    @Override
    public void removeType(String type)
    {
        innerRemoveCache(type);
    }
    
    @Override
    public Map<String, Object> get(String... keys) {
        return getOrCreateCache(null).get(keys);
    }

	@Override
	public void destory() {
		CacheManager manager = EhcacheFactory.getCacheManager();
		Iterator<Map.Entry<String, EhcacheSessionlessCacheWrapper>> iter = cacheMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, EhcacheSessionlessCacheWrapper> entry = iter.next(); 
			String region = entry.getKey();
			EhcacheSessionlessCacheWrapper cache = entry.getValue();
			cache.clear();
			manager.removeCache(region);
			iter.remove();
		}
	}


	@Override
	public void remove(String... keys) {
		getOrCreateCache(null).remove(keys);
	}

	@Override
	public void clear() {
		getOrCreateCache(null).clear();
	}

	@Override
	public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig)
	{
		// Config is stored only when no live cache exists, so an existing cache keeps its settings.
		// Use createOrReplaceCache to change them.
		EhcacheSessionlessCacheWrapper cache = getCache(type,false);
		if(cache == null || cache.cache == null) {
			// This locks on the instance, whereas the create path inside getCache locks on
			// cacheMap.
			synchronized (this) {
				cache = getCache(type,false);
				if (cache == null || cache.cache == null) {
					String region = makeInnerRegion(type);
					final CacheProperites cp = new CacheProperites();
					cp.name = type;
					cp.timeout = cacheConfig.getTimeout();
					cp.maxHeapSize = cacheConfig.getMaxMemSize();
					cp.maxItemSize = cacheConfig.getMaxItemSize();
					cp.isTimeToLive = cacheConfig.isTimeToLive();
					configMap.put(region, cp);
					cache = getCache(type, true);
				}
			}
		}
		return cache;
	}

	@Override
	public void removeMapFields(String key, String... fields) {
		getOrCreateCache(null).removeMapFields(key, fields);
	}

	@Override
	public Map<String, EhcacheSessionlessCacheWrapper> getCaches() {
		// A live read-only view: later creations and removals show through it.
		return Collections.unmodifiableMap(cacheMap);
	}
}
