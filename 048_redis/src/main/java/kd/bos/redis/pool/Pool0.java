/*
 * A source of clients, which RedisFactory caches one per URL.
 */
package kd.bos.redis.pool;

/**
 * A source of Redis clients: a real pool, or one shared instance.
 */
public interface Pool0<T> {

	/**
	 * The caller closes what it gets; a pooled one goes back to the pool.
	 */
	T getResource();

	void close();
}
