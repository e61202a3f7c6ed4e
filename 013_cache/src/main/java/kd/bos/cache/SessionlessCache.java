package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP Session生命周期无关联的缓存对象，
 * 提供统一的缓存接口，但不一定是同一系缓存解决方案，依据实现类不同而已，
 * 状态利些缓存对象分配，以达到合理利用系统资源
 * 
 */
public interface SessionlessCache<VALUE> extends  Cacheable{
    /**
     * 直接增加
     * @param key
     * @param value
     */
    void put(String key, VALUE value); 
    /**
     * 指定过期时间,默认用的秒
     * @param key
     * @param value
     * @param timeoutSeconds
     */
    default void put(String key, VALUE value, int timeoutSeconds){
        // Forwards timeoutSeconds with SECONDS, so 30 expires after thirty seconds.
        put(key,value,timeoutSeconds,TimeUnit.SECONDS);
    }
    /**
     * 指定过期时间put
     * @param key
     * @param value
     * @param timeout
     * @param timeUnit
     */
    void put(String key, VALUE value,int timeout,TimeUnit timeUnit);
    /**
     * 给Key执行自增操作,过期时间默认时间单位是秒
     * @param key
     * @param timeout
     * @return
     */
    default long inc(String key,int timeout) {
        // Seconds form of the timed inc; the value is passed unchanged.
        return inc(key,timeout,TimeUnit.SECONDS);
    }
    /**
     * 给key执行自减操作
     * @param key
     * @param timeout
     * @param timeUnit
     * @return
     */
    long decr(String key,int timeout,TimeUnit timeUnit);
    /**
     * 给Key执行自减操作,过期时间默认时间单位是秒
     * @param key
     * @param timeout
     * @return
     */
    default long decr(String key,int timeout){
        // Seconds form of the timed decr; the value is passed unchanged.
        return decr(key,timeout,TimeUnit.SECONDS);
    }
    /**
     * 给key执行自增操作，指定过期时间
     * @param key
     * @param timeout
     * @param timeUnit
     * @return 
     */
    long inc(String key, int timeout, TimeUnit timeUnit);

    /**
     * 给Key执行自增操作
     * @param key
     * @return
     */
    long inc(String key);
    /**
     * The step is an int, and there is no timed variant.
     */
    long incrBy(String key, int step);
    /**
     * 给Key执行自减操作
     * @param key
     * @return
     */
    long decr(String key);

    /**
     * This untimed form takes Map<String, VALUE>. The timed forms below take Map<String, String>,
     * so the two differ whenever VALUE isn't String.
     */
    void put(String type, Map<String,VALUE> keyValues);
    /**
     * 过期时间默认单位是秒
     * @param type
     * @param keyValues
     * @param timeoutSeconds
     */
    default void put(String type, Map<String,String> keyValues,int timeoutSeconds){
        // Forwards timeoutSeconds with SECONDS.
        put(type,keyValues,timeoutSeconds,TimeUnit.SECONDS);
    }
    /**
     * 支持指定缓存过期时间
     * @param type
     * @param keyValues
     * @param timeout
     * @param timeUnit
     */
    void put(String type, Map<String,String> keyValues,int timeout,TimeUnit timeUnit);

    /**
     * 在type里面增加key对应的value的值,没有返回值
     * @param type
     * @param key
     * @param value
     */
    void put(String type, String key, VALUE value);
    /**
     * 默认时间单位秒
     * @param type
     * @param key
     * @param value
     * @param timeoutSeconds
     */
    default void put(String type, String key, String value, int timeoutSeconds){
        // Takes a String value whatever VALUE is, and forwards with SECONDS.
        put(type,key,value,timeoutSeconds,TimeUnit.SECONDS);
    }
    /**
     * map中增加值
     * @param type
     * @param key
     * @param value
     * @param timeout
     * @param timeUnit
     */
    void put(String type, String key, String value, int timeout,  TimeUnit timeUnit);

    VALUE get(String key); 

    /**
     * Two-level lookup: the entry key inside the map stored under type, unlike the single-key get.
     */
    VALUE get(String type, String key); 
    /**
     * map类型缓存中批量获取值
     * @param type
     * @param keys
     * @return
     */
    List<VALUE> get(String type, String[] keys);
    /**
     * map类型缓存中获取所有的值
     * @param type
     * @return
     */
    Map<String, VALUE> getAll(String type);

    /**
     * Sits beside remove(String[]), so a bare null argument won't compile without a cast.
     */
    void remove(String key); 

    void remove(String[] keys);

    void remove(String type, String key); 

    void remove(String type, String[] keys);
    /**
     * 全部清除
     * @param type
     */
    void removeType(String type);

    boolean contains(String key); 

    boolean contains(String type, String key);

    List<String> getKeys(String type);

    List<String> getKeysWithPrefix(String type, String prefix);

    /**
     * Single-argument form; the two-argument form filters inside a type.
     */
    List<String> getKeysWithPrefix(String prefix);
    /**
     * 默认是秒
     * @param keyOrType key or type
     * @param second
     */
    default void expireAfter(String keyOrType, int second) {
    	// Forwards the count with SECONDS, so 10 expires after ten seconds.
    	expireAfter(keyOrType, second, TimeUnit.SECONDS);
    }
    
    /**
     * 设置过期时间
     * N天后过期 TimeUnit.DAYS
     * N小时后过期 TimeUnit.HOURS
     * N分钟后过期 TimeUnit.MINUTES
     * N秒后过期 TimeUnit.SECONDS
     * N毫秒后过期 TimeUnit.MILLISECONDS
     * 直接设置过期时间为10
     * expireAfter(key, 10, TimeUnit.SECONDS)
     * @param keyOrType key or type
     * @param time 时间数量
     * @param timeUnit 时间单位
     */
    void expireAfter(String keyOrType, int time, TimeUnit timeUnit);
    
    /**
     * 设置过期时间立即生效
     * @param keyOrType
     * @param time
     * @param timeUnit
     */
    void expireAfterImmediateEffect(String keyOrType, int time, TimeUnit timeUnit);
}
