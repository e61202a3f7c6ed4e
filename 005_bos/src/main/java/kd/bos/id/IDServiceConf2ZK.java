/*
 * Builds one IDServiceConf from settings looked up by key through SystemProperties.getWithEnv,
 * where a non-blank value, trimmed, beats the default given beside it. rootPath joins the root of
 * the ZooKeeper url with the cluster's path part, so services on other roots or clusters lease
 * worker ids apart.
 */
package kd.bos.id;

import kd.bos.dlock.CrossCluster;
import kd.bos.lock.DLockProvider;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/**
 * Reads the ID service settings (system properties or environment) and places its nodes under the
 * root and cluster of the ZooKeeper url.
 */
class IDServiceConf2ZK {

	static IDServiceConf conf() {
		IDServiceConf conf = new IDServiceConf();
		conf.server = get("id.zookeeper", SystemProperties.getWithEnv("configUrl"));
		conf.lockProvider = get("id.lock.provider", DLockProvider.CURATOR);
		conf.rootPath = ZKFactory.getZkRootPath(conf.server) + CrossCluster.getClusterNameForPath();
		conf.groupWorkers = getInt("id.group.workers", 1);
		conf.logStatusInterval = getInt("id.log.status.interval", 600000);
		conf.sessionTimeout = getInt("id.session.timeout", 30000);
		conf.sessionReconnectCount = getInt("id.session.reconnect.count", 3);
		// valueOf matches only the exact constant name and throws IllegalArgumentException on any
		// other text.
		conf.clockBackStrategy = IDClockBackStrategy
				.valueOf(get("id.clock.back.strategy", IDClockBackStrategy.abandon_then_restart.name()));
		// Worker ids must fit the id's worker bits.
		conf.maxWorkerCount = Math.min(getInt("id.max.worker.count", IDGenner.MAX_WORKER_COUNT),
				IDGenner.MAX_WORKER_COUNT);
		conf.intIdMinValue = getInt("id.int.min.value", 1);
		conf.batchGenIntSize = getInt("id.batch.gen.int.size", 100);
		return conf;
	}

	private static String get(String key, String defaultValue) {
		String v = SystemProperties.getWithEnv(key);
		return StringUtils.isBlank(v) ? defaultValue : v.trim();
	}

	/**
	 * A value that is not a whole number makes conf() throw NumberFormatException.
	 */
	private static int getInt(String key, int defaultValue) {
		return Integer.parseInt(get(key, String.valueOf(defaultValue)));
	}
}
