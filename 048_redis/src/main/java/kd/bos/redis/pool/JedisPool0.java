/*
 * Adapts a Jedis Pool to Pool0 by passing getResource and close straight through to it.
 */
package kd.bos.redis.pool;

import redis.clients.jedis.util.Pool;

/**
 * A Jedis pool (single, sentinel or sharded) as a Pool0.
 */
public class JedisPool0<T> implements Pool0<T> {

	private final Pool<T> pool;

	public JedisPool0(Pool<T> pool) {
		this.pool = pool;
	}

	@Override
	public T getResource() {
		return pool.getResource();
	}

	@Override
	public void close() {
		pool.close();
	}
}
