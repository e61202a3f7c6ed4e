/*
 * Wraps a raw Jedis, ShardedJedis or JedisCluster connection in a matching JedisClient and
 * registers the result with CloseableJedisClientManager for the current thread. When the system
 * property redis.vendor is set, the overload that takes a url hands wrapping to VendorWrapper
 * instead. Otherwise the client class is chosen from the connection's runtime type.
 */
package kd.bos.redis.wrapper;

import kd.bos.redis.JedisClient;
import kd.bos.redis.custom.VendorWrapper;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ShardedJedis;

public class Wrapper {
	
	/**
	 * Read once at class load, so setting the property later has no effect.
	 */
	private static String redisVendor = System.getProperty("redis.vendor");
	
	/**
	 * 封装jedis
	 * @return JedisClient
	 */
	public static JedisClient wrap(Object jedis, String url) {
		JedisClient jedisClient = null;
		if (redisVendor != null) {
			jedisClient = VendorWrapper.wrap(jedis, url, redisVendor);
			// Registered here because this path skips wrap(Object), which registers on its own.
			CloseableJedisClientManager.put(jedisClient);
		} else {
			jedisClient = wrap(jedis);
		}
		return jedisClient;
	}
	
	/**
	 * 封装jedis
	 * @return JedisClient
	 */
	public static JedisClient wrap(Object jedis) {
		JedisClient jedisClient = null;
		if (jedis instanceof Jedis) {
			jedisClient = new CommonJedisClient((Jedis)jedis);
		} else if (jedis instanceof ShardedJedis) {
			jedisClient = new ShardedJedisClient((ShardedJedis)jedis);
		} else if (jedis instanceof JedisCluster) {
			jedisClient = new ClusterJedisClient((JedisCluster)jedis);
		} else {
			// A null argument fails here with NullPointerException from getClass(), because
			// instanceof is false for null.
			throw new RuntimeException("Not implements: " + jedis.getClass().getName());
		}
		CloseableJedisClientManager.put(jedisClient);
		return jedisClient;
	}
	
	/**
	 * 封装ShardedJedis
	 * @return ShardedJedisClient
	 */
	public static JedisClient wrap(ShardedJedis jedis) {
		JedisClient jedisClient = new ShardedJedisClient(jedis);
		CloseableJedisClientManager.put(jedisClient);
		return jedisClient;
	}
	
	/**
	 * 封装 Jedis
	 * @return CommonJedisClient
	 */
	public static JedisClient wrap(Jedis jedis) {
		JedisClient jedisClient = new CommonJedisClient(jedis);
		CloseableJedisClientManager.put(jedisClient);
		return jedisClient;
	}

}
