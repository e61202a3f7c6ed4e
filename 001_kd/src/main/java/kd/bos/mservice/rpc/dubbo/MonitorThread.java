/*
 * A background thread that removes Dubbo provider entries from ZooKeeper when their instance no
 * longer appears alive in Redis. Every five seconds it lists the provider URLs under
 * DubboHealthManager's root paths and reads the living instance ids from the Redis cluster hash.
 * It then marks each URL whose default.instance.id is not among them. The loop ends after end() is
 * called, or when dubbo.registry.monitor.enable is not "true", which is checked before every
 * round.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

public class MonitorThread extends Thread {

	private boolean isStoped = false;

	private static final Log log = LogFactory.getLog(MonitorThread.class);

	private static final String LIVINGNODES = "livingNodes";

	@Override
	public void run() {
		// URLs marked stale in the previous round; null until the first round finishes.
		Set<String> pre = null;
		while (!isStoped
				&& Boolean.parseBoolean(System.getProperty("dubbo.registry.monitor.enable", "false"))) {
			try {
				Map<String, List<String>> urlsMap = getRegistryUrls();
				Set<String> clusterInstances = getLivingInstances();

				Set<String> removeurls = new HashSet<>(4);
				urlsMap.forEach((parentPath, urls) -> {
					urls.forEach(url -> {
						String instanceId = getInstanceId(url);
						if (instanceId != null) {
							if (!clusterInstances.contains(instanceId)) {
								removeurls.add(parentPath + "/" + url);
							}
						}
					});
				});

				// only delete urls that were found stale in two consecutive rounds
				if (pre == null) {
					// The first round only records candidates and deletes nothing.
					pre = removeurls;
				} else {
					for (String rurl : removeurls) {
						if (pre.contains(rurl)) {
							deleteFromZK(rurl);

							log.warn(String.format(
									"delete registry url which the node not response by MserviceMonitorThread,InstanceId: %s, url:%s",
									getInstanceId(rurl), rurl));
						}
					}
					// Replacing the set rather than merging it means that one healthy round drops
					// a URL, which must then be stale twice again before deletion.
					pre = removeurls;
				}
			} catch (Throwable e) {
				// A failed round is logged and leaves pre unchanged, so its candidates carry over
				// to the next successful round.
				log.error("DubboHealthManager MonitorThread error", e);
			}
			// 5,000,000,000 ns is five seconds.
			LockSupport.parkNanos(5_000_000_000L);
		}

	}

	private void deleteFromZK(String rurl) {
		String c = URL.decode(rurl);
		// The decoded text is only checked for "://"; the delete uses the path as given.
		if (c.contains("://")) {
			ZookeeperClient zkclient = DubboHealthManager.getZkClient();
			zkclient.delete(rurl);
		}
	}

	private String getInstanceId(String url) {
		String c = URL.decode(url);
		if (c.contains("://")) {
			URL childUrl = URL.valueOf(c);
			// Returns null for entries that do not parse as URLs or lack the parameter, and such
			// entries are never marked stale.
			String instanceid = childUrl.getParameter("default.instance.id");
			if (instanceid != null) {
				return instanceid.intern();
			}
			return null;
		} else {
			return null;
		}

	}

	private Set<String> getLivingInstances() {
		// The client is closed when the method returns.
		try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
			Map<String, String> instances = jedis.hgetAll(LivingKeeperUtils.clusterKey);
			Set<String> set = new HashSet<>(4);
			for (Map.Entry<String, String> entry : instances.entrySet()) {

				String instanceid = entry.getValue();

				// Hash values are key names. A live key gives the instance id with the PRE prefix
				// stripped; a missing key means the instance expired, and its hash field is
				// removed.
				if (jedis.exists(instanceid)) {
					set.add(instanceid.substring(LivingKeeperUtils.PRE.length()));
				} else {
					jedis.hdel(LivingKeeperUtils.clusterKey, entry.getKey());
				}
			}
			return set;
		}
	}

	private Map<String, List<String>> getRegistryUrls() {
		ZookeeperClient zkclient = DubboHealthManager.getZkClient();
		Set<String> rootPaths = DubboHealthManager.getRootPaths();
		Map<String, List<String>> rmap = new HashMap<>(2);
		rootPaths.forEach(rootPath -> {
			List<String> interfaces = zkclient.getChildren(rootPath);
			for (String interfaceI : interfaces) {
				// The livingNodes child is not an interface and is skipped.
				if (LIVINGNODES.equals(interfaceI)) {
					continue;
				}
				String parent = rootPath + "/" + interfaceI + "/" + "providers";
				List<String> urls = zkclient.getChildren(parent);
				// Interfaces with no provider entries are left out of the map.
				if (urls != null && urls.size() > 0) {
					rmap.put(parent, urls);
				}
			}
		});

		return rmap;
	}

	public void end() {
		// The loop exits after its current round and pause.
		isStoped = true;
	}
}
