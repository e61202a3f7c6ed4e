/*
 * Interns keys so that equal values share one instance; the first instance stored stays the
 * canonical one.
 */
package kd.bos.algo.util.columnbased.impl;

import java.util.HashMap;

/**
 * A set that hands back the instance it holds for an equal key, so equal values share one object.
 */
public class OnlyKeyMap<K> {

    private final HashMap<K, K> map;

    /**
     * Mirrors the map size and changes only in putKey.
     */
    public int size;

    public OnlyKeyMap() {
        this(16);
    }

    public OnlyKeyMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public void putKey(K key) {
        // A later equal key never replaces the stored one, so getKey keeps returning the first
        // instance.
        if (!map.containsKey(key)) {
            map.put(key, key);
            size = map.size();
        }
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public K getKey(K key) {
        // Returns the stored equal instance, or null when none is held.
        return map.get(key);
    }
}
