/*
 * Only forwards key and value to the parent pair's constructor.
 */
package kd.bos.xdb.util;

/**
 * Two values handed back together (013's pair under this part's name).
 */
public class Pair<K, V> extends kd.bos.cache.redis.Pair<K, V> {

	public Pair(K key, V value) {
		super(key, value);
	}
}
