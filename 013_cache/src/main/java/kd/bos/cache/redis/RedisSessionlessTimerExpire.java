/*
 * Resets Redis expiry for session cache keys from a background timer, so that not every access
 * needs its own expire call. Other code must record a key's expiry in seconds in cacheKeyExpried
 * and its last access time in touchTimestampMap. A timer made per instance starts after 10 s and
 * runs every 30 s. For each key not touched for more than 5 s it sets the Redis TTL to the
 * configured expiry minus the seconds elapsed, then stops tracking the key.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.redis.JedisClient;
import kd.bos.util.DisCardUtil;

public class RedisSessionlessTimerExpire {

	/**
	 * 存储缓存键的有效时间（秒）
	 */
	protected Map<String, Integer> cacheKeyExpried = new LinkedHashMap<String, Integer>(128, 0.75f, true) {
		private static final long serialVersionUID = -3966777179407842317L;
		private final Lock lock = new ReentrantLock();

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
			return size() > 100000;// 最多保存10w条记录
		}

		@Override
		public Integer get(Object key) {
			try {
				// get is locked as well as put, because in access order a read moves the entry and
				// so changes the map.
				lock.lock();
				return super.get(key);
			} finally {
				lock.unlock();
			}
		}

		@Override
		public Integer put(String key, Integer value) {
			try {
				lock.lock();
				return super.put(key, value);
			} finally {
				lock.unlock();
			}
		}

		@Override
		public boolean containsKey(Object key) {
			try {
				lock.lock();
				return super.containsKey(key);
			} finally {
				lock.unlock();
			}
		}
	};

	/**
	 * 缓存键最近一次访问的时间戳
	 */
	protected ConcurrentHashMap<String, Long> touchTimestampMap = new ConcurrentHashMap<>();

	private AbstractRedisSessionCache abstractRedisSessionCache;

	public RedisSessionlessTimerExpire(String region, AbstractRedisSessionCache abstractRedisSessionCache) {
		super();
		this.abstractRedisSessionCache = abstractRedisSessionCache;
		initTimerExpire(region);
	}

	private void initTimerExpire(String region) {
		try {
			// "abc/def" becomes "abc" for the thread name, and a '/' at index 0 is left in place.
			int index = region.indexOf('/');
			if (index > 0) {
				region = region.substring(0, index);
			}
			Timer timer = new Timer("Cache-Timeout-Daemon_" + region);
			// 定时为超过5秒未访问的键按剩余有效时间重设redis过期时间
	            timer.schedule(new TimerTask() {
	                @Override
	                public void run() {
	                    try {
							ArrayList<String> keys = new ArrayList<>();
							touchTimestampMap.forEach((k, v) -> {
								if ((System.currentTimeMillis() - v) / 1000 > 5) {
										keys.add(k);
								}
							});
							for (String key : keys) {
	                        	try {
	                        		// Example: expiry 1800 s, last touched 12 s ago, gives an
	                        		// expire of 1788 s.
	                        		int ttl = (int) (cacheKeyExpried.get(key)
	                            			- (System.currentTimeMillis() - touchTimestampMap.get(key)) / 1000);
		                        	try (JedisClient jedis = abstractRedisSessionCache.getJedis()) {
										jedis.expire(key, ttl);
									}

	                        		// The key leaves the touch map only after a successful expire;
	                        		// if the call fails, the key stays and is tried again on the
	                        		// next run.
	                        		touchTimestampMap.remove(key);
								} catch (final Exception t) {
									DisCardUtil.discard();
								}
	                        }
	                    } catch (Exception e1) {
	                    	DisCardUtil.discard();
	                    }
	                }
	          }, 10000, 30000);
	      } catch (Exception e) {
	    	  DisCardUtil.discard();
      }

  }

}
