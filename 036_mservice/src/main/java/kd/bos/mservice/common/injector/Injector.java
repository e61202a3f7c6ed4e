package kd.bos.mservice.common.injector;

/**
 * Two-argument callback that takes a key and a value and returns nothing.
 */
@FunctionalInterface
public interface Injector<K, T> {
	void inject(K k, T v);
}
