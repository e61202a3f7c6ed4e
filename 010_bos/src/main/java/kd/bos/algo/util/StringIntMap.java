/*
 * Maps names to int positions, with -1 standing for an absent key.
 */
package kd.bos.algo.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * String to int map that answers -1 for a missing key.
 */
public class StringIntMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Integer> map;

    public StringIntMap(int capacity) {
        // Doubling the capacity keeps the map under its load factor for that many keys: 10
        // expected keys give 20 buckets, and the minimum is 4.
        map = new HashMap<>(Math.max(4, capacity * 2));
    }

    public void put(String key, int value) {
        map.put(key, value);
    }

    public int get(String key) {
        Integer v = map.get(key);
        // A key stored with the value -1 cannot be told apart from a missing key.
        return v == null ? -1 : v;
    }
}
