/*
 * Stores one value per thread in a shared map keyed by Thread, so that, unlike ThreadLocal,
 * clearAll can drop every thread's value at once.
 */
package kd.sdk.kingscript.thread.local;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模拟 ThreadLocal: 每个线程一个值, 并且可以一次清除所有线程的值。
 */
public final class MockThreadLocal<T> {

    /**
     * An entry keeps its Thread until it is removed, so a thread that ends without calling remove
     * stays in the map.
     */
    private final Map<Thread, T> values = new ConcurrentHashMap<>();

    public T get() {
        return values.get(Thread.currentThread());
    }

    public void set(T value) {
        // Setting null removes the entry, because ConcurrentHashMap cannot hold null values.
        if (value == null) {
            remove();
        } else {
            values.put(Thread.currentThread(), value);
        }
    }

    public void remove() {
        values.remove(Thread.currentThread());
    }

    public void clearAll() {
        values.clear();
    }
}
