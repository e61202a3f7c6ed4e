/*
 * Immutable pair. Either part may be null, because the constructor checks neither.
 */
package kd.sdk.kingscript.util;

/**
 * 键值对
 */
public final class Tuple<K, V> {
    private final K key;
    private final V value;

    public Tuple(K key, V value) {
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
