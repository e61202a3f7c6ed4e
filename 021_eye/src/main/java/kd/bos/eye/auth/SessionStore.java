/*
 * Abstract store of console sessions, each a string map under a session id. The static get() hands
 * out the one instance, so every caller shares the same store.
 */
package kd.bos.eye.auth;

import java.util.Map;

import kd.bos.cache.DistributeSessionableCache;

/**
 * Console sessions by token; the one store is the distributed (Redis) session cache.
 */
public abstract class SessionStore {

	/**
	 * Built during static initialization, so a failure here fails the loading of SessionStore
	 * itself.
	 */
	private static final SessionStore instance = new DistributeSessionStore();

	public static SessionStore get() {
		return instance;
	}

	public abstract void store(String sessionId, Map<String, String> sessionInfo);

	public abstract void expireAfter(String sessionId);

	public abstract boolean exists(String sessionId);

	public abstract Map<String, String> get(String sessionId);

	public abstract void remove(String sessionId);

	public abstract DistributeSessionableCache getCache();
}
