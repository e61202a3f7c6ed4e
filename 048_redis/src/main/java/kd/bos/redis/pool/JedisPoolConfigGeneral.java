/*
 * Builds pool configs; both getters funnel into apply, so a JedisPoolConfig and a generic config
 * get the same limits.
 */
package kd.bos.redis.pool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Pool settings shared by all Redis pools, from the system properties redis.pool.maxTotal,
 * redis.pool.maxIdle, redis.pool.minIdle and redis.pool.maxWaitMillis.
 */
public class JedisPoolConfigGeneral {

	private static final String PREFIX = "redis.pool.";

	public JedisPoolConfig getPoolConfig() {
		JedisPoolConfig config = new JedisPoolConfig();
		apply(config);
		return config;
	}

	public <T> GenericObjectPoolConfig<T> getGenericObjectPoolConfig() {
		GenericObjectPoolConfig<T> config = new GenericObjectPoolConfig<>();
		apply(config);
		return config;
	}

	private void apply(GenericObjectPoolConfig<?> config) {
		// Integer.getInteger falls back to the default when the property is unset or not a number,
		// e.g. an unset maxTotal gives 200.
		config.setMaxTotal(Integer.getInteger(PREFIX + "maxTotal", 200));
		config.setMaxIdle(Integer.getInteger(PREFIX + "maxIdle", 50));
		config.setMinIdle(Integer.getInteger(PREFIX + "minIdle", 0));
		config.setMaxWaitMillis(Long.getLong(PREFIX + "maxWaitMillis", 5000L));
		// Idle connections are checked by the pool's evictor.
		config.setTestWhileIdle(true);
	}
}
