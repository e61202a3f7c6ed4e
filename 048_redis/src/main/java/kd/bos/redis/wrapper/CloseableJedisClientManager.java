/*
 * Keeps, for each thread, a set of the Redis clients created on it, so that they can be closed
 * together. Clients are added and removed only while the system property jedisclient.closeable is
 * "true" or unset.
 */
package kd.bos.redis.wrapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.redis.JedisClient;

public class CloseableJedisClientManager {
	private static final String JEDISCLIENT_CLOSEABLE = "jedisclient.closeable";
	
	/**
	 * Each thread gets its own set on its first get(), so sets are never shared between threads
	 * and need no locking.
	 */
	private static ThreadLocal<CloseableJedisClients> local = new ThreadLocal<CloseableJedisClients>() {
		protected CloseableJedisClients initialValue() {
			return new CloseableJedisClients();
		};
	};
	
	protected static void put(JedisClient jedisClient) {
		if (isCloseable()) {
			local.get().put(jedisClient);
		}
	}
	
	protected static void remove(JedisClient jedisClient) {
		if (isCloseable()) {
			local.get().remove(jedisClient);
		}
	}
	
	private static boolean isCloseable() {
		// The default "true" means a missing property turns tracking on; the check is
		// case-sensitive, so a value such as "TRUE" turns it off.
		return "true".equals(System.getProperty(JEDISCLIENT_CLOSEABLE, "true"));
	}
	
	private static class CloseableJedisClients implements Closeable {
		
		private Set<JedisClient> jedisClients = new HashSet<JedisClient>();

		public void close() throws IOException {
			for (JedisClient jedisClient : jedisClients) {
				// Entries are null-checked before closing; a HashSet keeps each client only once.
				if (jedisClient != null) {
					jedisClient.close();
				}
			}
		}

		public void put(JedisClient jedisClient) {
			jedisClients.add(jedisClient);
		}
		
		public void remove(JedisClient jedisClient) {
			jedisClients.remove(jedisClient);
		}
	}
	
}
