/*
 * Collects every interface a class implements, whether directly, through its superclasses or
 * through superinterfaces, and caches the resulting array per class.
 */
package kd.sdk.kingscript.mixture;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类实现的全部接口(含父类和父接口的), 按类缓存
 */
final class InterfacesCache {

    private static final Map<Class<?>, Class<?>[]> cache = new ConcurrentHashMap<>();

    static Class<?>[] getAllInterfaces(Class<?> cls) {
        return cache.computeIfAbsent(cls, k -> {
            Set<Class<?>> set = new LinkedHashSet<>();
            // Walks up the class chain; LinkedHashSet keeps first-found order, so a class's own
            // interfaces come before inherited ones.
            for (Class<?> c = k; c != null; c = c.getSuperclass()) {
                collect(c, set);
            }
            return set.toArray(new Class<?>[0]);
        });
    }

    private static void collect(Class<?> cls, Set<Class<?>> set) {
        for (Class<?> i : cls.getInterfaces()) {
            // Recursing only when add succeeds visits each interface once, even when several paths
            // lead to it.
            if (set.add(i)) {
                collect(i, set);
            }
        }
    }
}
