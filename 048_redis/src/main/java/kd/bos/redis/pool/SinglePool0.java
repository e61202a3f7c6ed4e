/*
 * Wraps one shared object as a Pool0. getResource returns that same instance on every call, never
 * a copy, and close shuts it down.
 */
package kd.bos.redis.pool;

import java.io.Closeable;
import java.io.IOException;

/**
 * Hands the same thread-safe instance (a JedisCluster) to every caller.
 */
public class SinglePool0<T> implements Pool0<T> {

	private final T instance;

	public SinglePool0(T instance) {
		this.instance = instance;
	}

	@Override
	public T getResource() {
		return instance;
	}

	@Override
	public void close() {
		// Objects that are not Closeable are left alone. An IOException is rethrown unchecked
		// because this close declares no checked exception.
		if (instance instanceof Closeable) {
			try {
				((Closeable) instance).close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
