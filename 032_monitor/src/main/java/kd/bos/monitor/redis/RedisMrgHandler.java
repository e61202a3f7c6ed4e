/*
 * Reads the cluster's hash of hosts to instance keys from the keep-alive Redis and reports, for
 * each host, whether its instance key still exists. One client serves the whole request and is
 * closed before the JSON is written.
 */
package kd.bos.monitor.redis;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;
import kd.bos.util.JSONUtils;

/**
 * The cluster's nodes as the Redis of redis.serversForCache keeps them alive: host, instance key
 * and whether that key is still there (JSON).
 */
public class RedisMrgHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// TreeMap orders the output by host field name.
		Map<String, Object> nodes = new TreeMap<>();
		try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
			for (Map.Entry<String, String> e : jedis.hgetAll(LivingKeeperUtils.clusterKey).entrySet()) {
				// exists costs one extra Redis call per node; an expired instance key shows as
				// alive false.
				nodes.put(e.getKey(), Map.of("instance", e.getValue(), "alive", jedis.exists(e.getValue())));
			}
		}
		writeJson(JSONUtils.toString(nodes), exchange);
	}
}
