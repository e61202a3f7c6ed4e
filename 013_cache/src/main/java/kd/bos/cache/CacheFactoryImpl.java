/*
 * Supplies every cache kind declared by CacheFactory, choosing implementations from system
 * properties and by loading classes by name. Each instance builds one local session cache, one
 * default Redis sessionless cache and one session cache in its constructor. Static maps shared by
 * all instances hold one local cache and one Redis sessionless cache per region. The local region
 * map is registered with LocalCacheMonitor, so the monitor reads and clears the same caches this
 * factory creates.
 */
package kd.bos.cache;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import kd.bos.cache.ehcache.EhcacheSessionableCache;
import kd.bos.cache.ehcache.EhcacheSessionlessCache;
import kd.bos.cache.ehcache.LocalSessionCacheRegionManger;
import kd.bos.cache.fifo.RedisFIFOCache;
import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.cache.redis.RedisSessionlessNoTraceCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.log4j.Logger;

/**
 * 
 * 缓存工厂实现类，提供获取会话与非会话缓存对象
 * 
 */
public class CacheFactoryImpl extends CacheFactory{
    
	private Logger logger = Logger.getLogger(CacheFactoryImpl.class);
	private LocalSessionableCache localSessionableCache;
    private DistributeSessionlessCache distributeSessionlessCache;
    private DistributeSessionableCache distributeSessionableCache;
    
    /**
     * Keyed by region; values come from createLocalSessionlessCache and are later cast to
     * LocalSessionCacheRegionManger, which both the region methods and LocalCacheMonitor rely on.
     */
    private static Map<String, LocalMemoryCache> localSessionlessCaches = new ConcurrentHashMap<String, LocalMemoryCache>();
    private static Map<String, RedisSessionlessCache> distributeSessionlessCaches;
    /**
     * Remembers the tempfile.cachetype value used to build tempFileCacheInstance, so
     * getTempFileCache can tell when the property has changed.
     */
    private static String preTempFileCacheName;
    private static TempFileCache tempFileCacheInstance;

    static {
        LocalCacheMonitor.registryCacheMap(localSessionlessCaches);
        distributeSessionlessCaches = new ConcurrentHashMap<String, RedisSessionlessCache>();
        
        preTempFileCacheName = "";
        // Builds the temp file cache while the class initializes; if the chosen class cannot be
        // loaded, the KDException raised here makes class initialization fail.
        createTempFileCache();
    }
    
    public CacheFactoryImpl() {
        localSessionableCache = createLocalSessionableCache();
        distributeSessionlessCache = createDistributeSessionlessCache();
        distributeSessionableCache = createDistributeSessionableCache();
    }
    
    private DistributeSessionlessCache createDistributeSessionlessCache() {
        RedisSessionlessCache cache = new RedisSessionlessCache(null);
        return cache;
    }
    
    private DistributeSessionableCache createDistributeSessionableCache() {
        try{
            // 当ha.component.enable设置为true时，启用数据库存储会话
            boolean haComponentEnable = Boolean.getBoolean("ha.component.enable");
            if(haComponentEnable){
            	String className="kd.bos.cache.database.DistributeSessionCacheWrapper";
                return (DistributeSessionableCache) Class.forName(className).newInstance();
            }else{
            	RedisSessionableCache cache = new RedisSessionableCache();
                return cache;
            }
        }catch(Exception e){
        	// 如果抛异常，默认使用rediscache
        	RedisSessionableCache cache = new RedisSessionableCache();
            return cache;
        }
    }
    
    private LocalMemoryCache createLocalSessionlessCache(String region) {
        EhcacheSessionlessCache cache = new EhcacheSessionlessCache(region);
        return cache;
    }
    
    private LocalSessionableCache createLocalSessionableCache() {
        EhcacheSessionableCache cache = new EhcacheSessionableCache();
        return cache;
    }
    
    /**
     * 获得当前管理会话缓存对象
     * @return
     */
    public LocalSessionableCache getLocalSessionableCache(){
        return localSessionableCache;
    }
    
    /**
     * 获得分布式共享非会话缓存对象
     * @return
     */
    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(){
        return distributeSessionlessCache;
    }
    
    /**
     * 获得分布式共享会话缓存对象，
     * 与getLocalSessionableCache的语义相同，在destory session时，
     * 
     * @return
     */
    public DistributeSessionableCache getDistributeSessionableCache(){
        return distributeSessionableCache;
    }
    
    /**
     * session销毁时调用，用于销毁session缓存
     * @param session
     */
    public void sessionDestroyed(HttpSession session){
        try {
            // Only the local session cache is cleared here, keyed by session id; errors are logged
            // and swallowed so session teardown is not interrupted.
            getLocalSessionableCache().remove(session.getId());
            logger.info("remove local session cache:" + session.getId());
        } catch (Exception t) {
            logger.error(t.getMessage(), t);
        }
    }
    
    @Override
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type) {
        LocalMemoryCache cache = _$getLocalSessionlessCache(region);
        return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(type);
    }

    @Override
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfig) {
        LocalMemoryCache cache = _$getLocalSessionlessCache(region);
        return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(type, cacheConfig);
    }

    @Override
    public LocalMemoryCache $createOrReplaceLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfig) {
        LocalMemoryCache cache = _$getLocalSessionlessCache(region);
        return ((LocalSessionCacheRegionManger) cache).createOrReplaceCache(type, cacheConfig);
    }

    private LocalMemoryCache _$getLocalSessionlessCache(String region) {
        // A null region is rejected with KDException; without this check, computeIfAbsent on the
        // ConcurrentHashMap would throw NullPointerException.
        if (null == region)
            throw new KDException(BosErrorCode.nullError, new Object[] { "local memory cache`s region cann`t been null" });
        // computeIfAbsent runs the creator at most once per region, so concurrent callers asking
        // for region "fi" all get the same cache object.
        LocalMemoryCache cache = localSessionlessCaches.computeIfAbsent(region, (k) -> {
            return createLocalSessionlessCache(region);
        });
        return cache;
    }

    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        if (region == null) {
            return distributeSessionlessCache;
        }
        RedisSessionlessCache cache = distributeSessionlessCaches.get(region);
        if (cache == null) {
            // Double-checked creation: the unlocked get serves existing regions cheaply, and the
            // second get under the map lock keeps two threads from each creating a cache for the
            // same new region.
            synchronized (distributeSessionlessCaches) {
                cache = distributeSessionlessCaches.get(region);
                if (cache == null) {
                    cache = new RedisSessionlessCache(region);
                    distributeSessionlessCaches.put(region, cache);
                }
            }
        }
        return cache;
    }
    
    @Override
    public TempFileCache getTempFileCache() {
        // The property is read on every call, and the cached instance is returned while the value
        // matches the last one built. For example, an unset property gives "splitRedis", which the
        // static block already recorded, so no new object is made; setting it to "disk" builds a
        // DiskTempFileCache and records "disk".
        String tempCacheType = System.getProperty("tempfile.cachetype", "splitRedis");
        if(preTempFileCacheName.equals(tempCacheType)){
            return tempFileCacheInstance;
        }
        
        return createTempFileCache();
    }
    
    private static TempFileCache createTempFileCache() {
        String className = "kd.bos.cache.tempfile.SplitRedisTempFileCache";
        String tempCacheType = System.getProperty("tempfile.cachetype", "splitRedis");
        // Matching is case-insensitive, and unknown values keep the SplitRedisTempFileCache
        // default. The raw value is what gets stored, so "Disk" and "disk" compare as different in
        // getTempFileCache.
        if ("disk".equalsIgnoreCase(tempCacheType)) {
            className = "kd.bos.cache.tempfile.DiskTempFileCache";
        }else if("deprecatedRedis".equalsIgnoreCase(tempCacheType)){
            className = "kd.bos.cache.tempfile.RedisTempFileCache";
        }else if("fileServer".equalsIgnoreCase(tempCacheType)){
        	className = "kd.bos.cache.tempfile.FileServerTempFileCache";
        }
        try {
        	TempFileCache tempFileCache = (TempFileCache) Class.forName(className).newInstance();
        	// The name and instance are recorded only after the class has loaded, so a failed
        	// switch leaves the previous instance in place for later calls that still use the old
        	// value.
        	preTempFileCacheName = tempCacheType;
        	tempFileCacheInstance = tempFileCache;
            return tempFileCache;
        } catch (Exception t) {
            throw new KDException(BosErrorCode.bOSNotImplemented, className, t);
        }
    }
    
    @Override
    public FIFOCache getFIFOCache(){
        // A new RedisFIFOCache is made on every call; nothing is kept.
        return new RedisFIFOCache();
    }

    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(boolean trace) {
        // With trace on, the shared default cache is returned; with trace off, a fresh
        // RedisSessionlessNoTraceCache is built on each call.
        if(trace){
            return getDistributeSessionlessCache();
        }else{
            return new RedisSessionlessNoTraceCache(null);
        }
    }

    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean trace) {
        if(trace){
            return getDistributeSessionlessCache(region);
        }else{
            return new RedisSessionlessNoTraceCache(region);
        }
    }

    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy distributeCacheHAPolicy) {
        // The HA adapter factory is loaded by name, a new adapter factory is instantiated per
        // call, and the result of its create(policy, region) is returned. Any reflection failure,
        // such as the class not being on the classpath, becomes a KDException naming the class.
        String className = "kd.bos.cache.ha.adapter.CacheAdapterFactoryImpl";
        try {
            Class cacheAdapterFactoryImpl = Class.forName(className);
            Method create = cacheAdapterFactoryImpl.getDeclaredMethod("create", DistributeCacheHAPolicy.class, String.class);
            DistributeSessionlessCache cache = (DistributeSessionlessCache) create.invoke(cacheAdapterFactoryImpl.newInstance(), distributeCacheHAPolicy, region);
            return cache;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOSNotImplemented, className, e);
        }
    }

    @Override
    public LocalMemoryCache $getLocalMemoryCache(String region, String type) {
        // The region manager is created if absent, while finding the type cache is left to
        // getCache.
        LocalMemoryCache cache = _$getLocalSessionlessCache(region);
        return ((LocalSessionCacheRegionManger) cache).getCache(type);
    }

    /**
     * 获得分布式共享会话缓存对象，
     * 与getLocalSessionableCache的语义相同，在destory session时，
     * 
     * @return
     */
    @Override
    public DistributeSessionableCache $getDistributeSessionableCache() {
        return distributeSessionableCache;
    }
    
}
