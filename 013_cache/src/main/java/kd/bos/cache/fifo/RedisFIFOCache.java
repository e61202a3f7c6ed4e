/*
 * Queues backed by the distributed cache of the region "fifo"; add passes straight to addList.
 */
package kd.bos.cache.fifo;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.FIFOCache;

/**
 * First-in first-out queues on a Redis list (region "fifo"): add appends, poll takes the head.
 */
public class RedisFIFOCache implements FIFOCache {

	/**
	 * The Lua script pops the head of the list under KEYS[1] and yields nil when the list is empty
	 * or missing.
	 */
	private static final String POLL_SCRIPT = "return redis.call('lpop', KEYS[1])";

	private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fifo");

	@Override
	public void add(String queue, String... values) {
		cache.addList(queue, values);
	}

	@SuppressWarnings("deprecation")
	@Override
	public String poll(String queue) {
		Object head = cache.eval(POLL_SCRIPT, queue, java.util.Collections.emptyList());
		// An empty queue gives null; any other reply is returned as its string form.
		return head == null ? null : head.toString();
	}
}
