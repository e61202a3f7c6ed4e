/*
 * Immutable holder that pairs one key with one value; here it carries an error code with its
 * message.
 */
package kd.bos.cache.redis;

public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
