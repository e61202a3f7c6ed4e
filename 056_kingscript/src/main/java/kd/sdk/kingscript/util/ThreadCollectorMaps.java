/*
 * Lookups read only the innermost collector open on the calling thread. Outer collectors are never
 * searched.
 */
package kd.sdk.kingscript.util;

import java.util.Map;

/**
 * 对当前线程的 Map 收集器的存取
 */
public final class ThreadCollectorMaps {

    /**
     * Null when no collector is open or the key was not collected.
     */
    public static Object getIfHasThreadCollector(String key) {
        ThreadCollector<Map<String, Object>> tc = ThreadCollector.get();
        return tc == null ? null : tc.getValue().get(key);
    }
}
