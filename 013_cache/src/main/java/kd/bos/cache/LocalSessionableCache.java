/*
 * Two-level lookup: session id first, then the key within that session.
 */
package kd.bos.cache;

/**
 * 本地会话缓存: values kept per session id in this JVM.
 */
public interface LocalSessionableCache {

	void put(String sessionId, String key, Object value);

	Object get(String sessionId, String key);

	/**
	 * Drops everything held for the session.
	 */
	void remove(String sessionId);
}
