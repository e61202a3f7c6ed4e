/*
 * Keeps values that expire a fixed time after each put, safe for concurrent use.
 */
package kd.bos.fileservice.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values that expire a fixed number of seconds after they are put.
 */
public class TimeCachedMap<T> {
    private final long timeoutMillis;
    private final Map<String, Entry<T>> map = new ConcurrentHashMap<>();

    public TimeCachedMap(int timeoutSeconds) {
        // Multiplying by 1000L keeps the sum in long, so a large seconds value cannot overflow
        // int.
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    public T get(String key) {
        Entry<T> entry = map.get(key);
        if (entry == null) {
            return null;
        }
        // Expiry is checked only on read; entries that are never read again stay in the map.
        if (System.currentTimeMillis() >= entry.expireAt) {
            // Removes only this exact entry, so a fresh value put by another thread in the
            // meantime survives.
            map.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, T value) {
        map.put(key, new Entry<>(value, System.currentTimeMillis() + timeoutMillis));
    }

    private static class Entry<T> {
        final T value;
        final long expireAt;

        Entry(T value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
