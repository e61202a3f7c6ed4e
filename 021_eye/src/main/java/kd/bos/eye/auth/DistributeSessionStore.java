/*
 * Keeps monitor sessions as string maps in a distributed session cache under a prefixed key, and
 * sets a fixed expiry on each write or touch so that idle sessions lapse.
 */
package kd.bos.eye.auth;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionableCache;

public class DistributeSessionStore extends SessionStore {
	
	/**
	 * Timeout in seconds, read once at class load from the system property, or 1800 (30 minutes)
	 * when the property is unset.
	 */
	private static final int TIMEOUT_SECONDS =
			Integer.getInteger("monitor.session.expire.time", 1800);
	private static final String SESSION_KEY_PRE = "monitor-session-";

	private DistributeSessionableCache cache = CacheFactory.getCommonCacheFactory().$getDistributeSessionableCache();
	
	private String makeKey(String sessionId) {
		return SESSION_KEY_PRE + sessionId;
	}

	@Override
	public void store(String sessionId, Map<String, String> sessionInfo) {
		this.cache.put( makeKey(sessionId), sessionInfo);
		this.cache.expireAfter(makeKey(sessionId), TIMEOUT_SECONDS);
	}

	@Override
	public void expireAfter(String sessionId) {
		this.cache.expireAfter(makeKey(sessionId), TIMEOUT_SECONDS);
	}

	@Override
	public boolean exists(String sessionId) {
		Map<String, String> all = this.cache.getAll(makeKey(sessionId));
		// A missing key and an empty map both count as no session.
		return !(all == null || all.isEmpty());
	}

	@Override
	public Map<String, String> get(String sessionId) {
		return this.cache.getAll(makeKey(sessionId));
	}

	@Override
	public void remove(String sessionId) {
		this.cache.remove(makeKey(sessionId));
	}
	
	@Override
	public DistributeSessionableCache getCache() {
		return this.cache;
	}
}
