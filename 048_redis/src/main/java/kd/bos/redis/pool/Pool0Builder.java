/*
 * Gives each URL kind one build step: servers text plus an SSL flag in, a Pool0 out.
 */
package kd.bos.redis.pool;

/**
 * Builds the pool for a Redis URL whose kind prefix (sentinel:, shard:, cluster:) is already
 * taken off.
 */
public interface Pool0Builder<T> {

	Pool0<T> build(String url, boolean ssl);
}
