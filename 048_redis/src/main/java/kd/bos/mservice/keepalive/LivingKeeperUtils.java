/*
 * Shared key names and the client factory for node-liveness records in Redis.
 */
package kd.bos.mservice.keepalive;

import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * The Redis keys by which the nodes of a cluster show that they are alive: the hash clusterKey
 * maps each node's host to its instance key (PRE + instance id), and the instance key lives only
 * as long as the node renews it. The Redis is redis.serversForCache.
 */
public class LivingKeeperUtils {

	public static final String PRE = "living_instance_";

	/**
	 * Computed once when the class loads, so a cluster name set later is not picked up.
	 */
	public static final String clusterKey = "living_cluster_" + Instance.getClusterName();

	public static JedisClient createLivingMonitorJedisClient() {
		// The caller owns the returned client and must close it to hand the connection back.
		return RedisFactory.getJedisClient(System.getProperty("redis.serversForCache"));
	}
}
