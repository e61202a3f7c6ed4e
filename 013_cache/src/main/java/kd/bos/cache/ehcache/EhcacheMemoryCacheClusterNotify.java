/*
 * Static hook whose arguments give the kind of change, the cache by region and type, and the
 * change's arguments; a call returns at once and touches no cache.
 */
package kd.bos.cache.ehcache;

/**
 * Tells the other nodes of the cluster that a local cache was changed (remove, removeMapFields,
 * clear), so they drop the same entries. No transport between nodes is part of this tree, so
 * only this node's cache changes: nothing is sent.
 */
public class EhcacheMemoryCacheClusterNotify {

	public static void notifySync(String op, String region, String type, Object... args) {
		// no cluster transport in this tree
	}
}
