/*
 * On start, reads the cluster's living hash once, then walks every distributed lock and
 * force-unlocks those whose holder host isGone judges gone. One Jedis connection serves both the
 * hash read and the per-node key checks, and it is closed when the walk ends. An error on one lock
 * is logged and the walk goes on. An error reaching Redis or listing locks is logged, start still
 * returns normally, and the service is marked started.
 */
package kd.bos.framework.lifecycle.dlock;

import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

/**
 * 启动时强制释放持有实例已下线的分布式锁. A lock's holder is the host address in its description
 * (016's DLockUtil.getHostAddress). A holder is known gone when the cluster's living hash
 * (LivingKeeperUtils.clusterKey: the "ip:port" of each node that keeps itself alive, to its
 * instance key) lists nodes of that host and none of their instance keys is alive any more. A host
 * that no node has listed there is not known, and its locks stay.
 */
public class DLockCleanService implements Service {

	private static Log log = LogFactory.getLog(DLockCleanService.class);

	private boolean started;

	@Override
	public String getName() {
		return "DLockCleanService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		try (JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
			Map<String, String> living = jedis.hgetAll(LivingKeeperUtils.clusterKey);
			// The living hash is read once, before the loop, so a node that registers during the
			// walk is not seen.
			for (Map.Entry<String, DLockInfo> entry : DLock.getAllLockInfo().entrySet()) {
				String holder = entry.getValue().getInstance();
				try {
					if (!holder.isEmpty() && isGone(jedis, living, holder)) {
						log.info("force unlock " + entry.getKey() + " of gone holder " + holder);
						DLock.forceUnlock(entry.getKey());
					}
				} catch (Exception e) {
					log.warn("check dlock " + entry.getKey() + " error: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			log.error("DLockCleanService error", e);
		} finally {
			// Set in finally, so the service counts as started even when the cleanup failed.
			started = true;
		}
	}

	private static boolean isGone(JedisClient jedis, Map<String, String> living, String host) {
		boolean listed = false;
		for (Map.Entry<String, String> node : living.entrySet()) {
			if (node.getKey().startsWith(host + ":")) {
				if (jedis.exists(node.getValue())) {
					return false;
				}
				listed = true;
			}
		}
		return listed;
	}

	@Override
	public void stop() {
		started = false;
	}
}
