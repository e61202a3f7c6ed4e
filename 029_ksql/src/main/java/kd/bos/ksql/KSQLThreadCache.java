/*
 * Keeps a map for each thread, created on first use, so a switch put on one thread is invisible to
 * the others. No method here removes entries, so values stay for the thread's life.
 */
package kd.bos.ksql;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread KSQL switches (e.g. "check.selectAllColumn"), set by a caller before it builds its SQL.
 */
public final class KSQLThreadCache {
	private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

	private KSQLThreadCache() {
	}

	public static void put(String key, Object value) {
		CACHE.get().put(key, value);
	}
}
