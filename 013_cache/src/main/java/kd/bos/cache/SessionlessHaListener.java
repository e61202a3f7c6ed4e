/*
 * Checks whether the sessionless Redis is reachable by asking for the type of a fixed key, and
 * reports it unavailable only after enough failures that map to the redis-not-available error
 * code. The exception-to-error-code table is read by reflection from AbstractRedisSessionCache the
 * first time a probe fails, and is then kept in a static field. notifyOffline points two system
 * properties at local and disk storage. notifyOnline points them back at Redis and resets the
 * failure count, so failures keep adding up across probes until that call.
 */
package kd.bos.cache;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.redis.AbstractRedisSessionCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ha.component.KeepAliveListener;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

import org.apache.log4j.Logger;

import redis.clients.jedis.exceptions.JedisClusterOperationException;
import redis.clients.jedis.exceptions.JedisException;

public class SessionlessHaListener implements KeepAliveListener {
	
	private final static Logger LOGGER = Logger.getLogger(SessionlessHaListener.class);
	
	/**
	 * Filled lazily on the first failed probe and shared by all instances, keyed by the simple
	 * class name of a Jedis exception.
	 */
	private static Map<String, ErrorCode> EXCEPTIONE_RRORCODE_MAP = null;
	
	/**
	 * Explicit URL; when it is null or empty, getUrl falls back to a system property.
	 */
	private String redisUrl;
	
	/**
	 * Count of redis-not-available failures since construction or the last notifyOnline; a
	 * successful probe does not reset it.
	 */
	private AtomicInteger tryTimesInteger = new AtomicInteger(0);

	public SessionlessHaListener() {
		
	}
	
	public SessionlessHaListener(String redisUrl) {
		this.redisUrl = redisUrl;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean isAvailable() {
		boolean isAvailable = true;
		try {
			// Try-with-resources closes the client. The reply to the type command is ignored: only
			// whether the call throws matters.
			try(JedisClient jedisClient = RedisFactory.getJedisClient(getUrl())){
				jedisClient.type("sessionless-ha-pingpong");
			}
		}catch(Exception e) {
			try {
				if(EXCEPTIONE_RRORCODE_MAP == null) {
					// If the reflective read fails, the probe returns false at once, whatever kind
					// of error caused the failure.
					Field exceptionErrorcodeField = AbstractRedisSessionCache.class.getDeclaredField("JEDISEXCEPTION_MAPPER_ERRORCODE");
					exceptionErrorcodeField.setAccessible(true);
					EXCEPTIONE_RRORCODE_MAP = (Map<String, ErrorCode>) exceptionErrorcodeField.get(null);
				}
			}catch(Exception ex) {
				LOGGER.error("cannot not reflect AbstractRedisSessionCache.JEDISEXCEPTION_MAPPER_ERRORCODE");
				return false;
			}
			
			// Exceptions that are neither Jedis nor KD keep this code, so they never count toward
			// unavailability and the probe still returns true.
			ErrorCode errorCode = BosErrorCode.otherUnknow;
			if(e instanceof JedisException) {
				// A Jedis exception not in the table becomes jedisUnkownException. The exception
				// is a cluster exception with the retry-deadline message is the only case upgraded
				// to redisNotAvailable.
				errorCode = EXCEPTIONE_RRORCODE_MAP.get(e.getClass().getSimpleName());
	            if (errorCode == null) {
	                errorCode = BosErrorCode.jedisUnkownException;
	                if (e instanceof JedisClusterOperationException) {
	                    JedisClusterOperationException jedisClusterOperationException = (JedisClusterOperationException)e;
	                    if (jedisClusterOperationException.getMessage().equals("Cluster retry deadline exceeded.")) {
	                        errorCode = BosErrorCode.redisNotAvailable;
	                    }
	                }
	            } 
			}else if (e instanceof KDException){
				// A KDException is classified by its cause, with the same rules as a direct Jedis
				// exception; any other cause leaves otherUnknow.
				KDException kdException = (KDException) e;
				Throwable throwable = kdException.getCause();
				if (throwable instanceof JedisException){
					errorCode = EXCEPTIONE_RRORCODE_MAP.get(throwable.getClass().getSimpleName());
					if (errorCode == null) {
						errorCode = BosErrorCode.jedisUnkownException;
						if (throwable instanceof JedisClusterOperationException) {
							JedisClusterOperationException jedisClusterOperationException = (JedisClusterOperationException)throwable;
							if (jedisClusterOperationException.getMessage().equals("Cluster retry deadline exceeded.")) {
								errorCode = BosErrorCode.redisNotAvailable;
							}
						}
					}
				}
			}
			
			if(errorCode == BosErrorCode.redisNotAvailable) {
				tryTimesInteger.getAndIncrement();
				// Example: with ha.redis.try.times=3, the first two redis-not-available failures
				// still return true and the third returns false. The default of 1 makes the first
				// such failure return false. Because the count only grows, every later such
				// failure also returns false.
				int retryTimes = Integer.getInteger("ha.redis.try.times", 1);
				if (tryTimesInteger.get() >= retryTimes){
					isAvailable = false;
				}
			}
		}
		return isAvailable;
	}

	@Override
	public void notifyOffline() {
		System.setProperty("algo.storage.datasetcache.type", "local");
		System.setProperty("tempfile.cachetype", "disk");
	}

	@Override
	public void notifyOnline() {
		System.setProperty("algo.storage.datasetcache.type", "redis");
		System.setProperty("tempfile.cachetype", "splitRedis");
		tryTimesInteger.set(0);
	}

	@Override
	public String getUrl() {
		if(StringUtils.isNotEmpty(redisUrl)) {
			return redisUrl;
		}
		// Used when no explicit URL was given; the key comes from CacheConfigKeys with a null
		// argument.
		return System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null));
	}

}
