/*
 * Each build call returns a new CacheFactoryImpl; the builder holds no settings.
 */
package kd.bos.cache;

/**
 * Builds the cache factory.
 */
public class CacheFactoryBuilder {

	public static CacheFactoryBuilder newBuilder() {
		return new CacheFactoryBuilder();
	}

	public CacheFactory build() {
		return new CacheFactoryImpl();
	}
}
