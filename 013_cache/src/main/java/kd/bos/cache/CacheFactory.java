/*
 * Declares the cache factory contract and hands out one shared implementation.
 * getCommonCacheFactory builds that implementation lazily through CacheFactoryBuilder on the first
 * call and returns the same object afterwards. From it, callers obtain distributed sessionless
 * caches (chosen by region, trace flag or HA policy), per-region local memory caches keyed by
 * type, the distributed session cache, the temp file cache and a FIFO cache.
 */
package kd.bos.cache;

public abstract class CacheFactory {
    /**
     * volatile so that a thread seeing a non-null value through the unlocked check also sees the
     * fully built factory.
     */
    private static volatile CacheFactory commonCacheFactory = null;
    
    public static CacheFactory getCommonCacheFactory(){
        if(null==commonCacheFactory){
			synchronized (CacheFactory.class) {
				// Checked again under the class lock so that two threads racing past the first
				// check build only one factory.
				if(null==commonCacheFactory){
				    commonCacheFactory = new CacheFactoryBuilder().build();
				}
			}
        }
        return commonCacheFactory;
    }
    
    /**
     * 获得分布式共享非会话缓存对象
     * 
     * @return
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache();

    public abstract DistributeSessionlessCache getDistributeSessionlessCache(boolean trace);

    /**
     * 获取分布式共享非会话缓存对象，可以根据不同region进行隔离
     * 
     * @param region
     * @return
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);

    /**
     * 获取分布式共享非会话缓存对象，可以根据不同region进行隔离
     * 
     * @param region
     * @param trace
     * @return
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean trace);

    /**
     * 获取支持HA策略的分布式共享非会话缓存对象，可以根据不同region进行隔离
     * 
     * @param region
     * @param haPolicy
     * @return
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy haPolicy);

    /**
     * 获得本地非会话缓存对象
     * 
     * @param region
     *            缓存分区
     * @param type
     *            缓存对象类型名称，在同一区版内保持唯一。每个类型拥有一店独立的缓存配置
     * @return
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type);

    /**
     * 获得本地非会话缓存对象
     * 
     * @param region
     *            缓存分区
     * @param type
     *            缓存对象类型名称，在同一区版内保持唯一。每个类型拥有一店独立的缓存配置
     * @param cacheConfig
     *            缓存对象类型的配置信息
     * @return
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfig);

    /**
     * In the shown implementation this delegates to the region's createOrReplaceCache rather than
     * to getOrCreateCache.
     */
    public abstract LocalMemoryCache $createOrReplaceLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfig);

    public abstract LocalMemoryCache $getLocalMemoryCache(String region, String type);

    public abstract DistributeSessionableCache $getDistributeSessionableCache();

    public abstract TempFileCache getTempFileCache();

    public abstract FIFOCache getFIFOCache();
}
