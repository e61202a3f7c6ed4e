/*
 * Helpers that build lock paths, resolve backend addresses from system properties and query
 * instance liveness. The request context and the monitor utility are reached through reflection,
 * so this class has no compile-time reference to them. The current request's account id becomes
 * part of lock paths. Root paths combine the ZooKeeper root, the cluster name and the version
 * prefix.
 */
package kd.bos.dlock;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dlock.config.BalanceConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLockUtil {
	
	private final static Logger log = LoggerFactory.getLogger(DLockUtil.class);
	
	/**
	 * Resolved once in the static initializer. If lookup fails, class initialization fails with a
	 * RuntimeException.
	 */
	private static Method getRequestContextMethod;
	private static Method getAccountIdMethod;
	private static String hostAddress;
	private static Method isInstanceAlive;
	
	static {
		try {
			Class<?> cls = Class.forName("kd.bos.context.RequestContext");
			getRequestContextMethod = cls.getMethod("get");
			getAccountIdMethod = cls.getMethod("getAccountId");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {
			hostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// If the local host address cannot be resolved, the instance id is used instead.
			hostAddress = Instance.getInstanceId();
		}
		isInstanceAlive = null;
	}
	
	private static String getAccountId() {
		try {
			// A missing context, a null account id or any reflection error yields "NOACCOUNT".
			// Locks from different accounts therefore get separate paths.
			Object rc = getRequestContextMethod.invoke(null);
			if (rc == null || getAccountIdMethod.invoke(rc) == null)
				return "NOACCOUNT";
			else
				return (String)getAccountIdMethod.invoke(rc);
		} catch (Exception e) {
			return "NOACCOUNT";
		}
	}
	
	public static String getPathPrefix(String prefix) {
		return prefix + getAccountId();
	}
	
	public static String getFullPath(String prefix, String lockPath) {
		// Trace: prefix "/r", account "acc1" and lockPath "/x" give "/racc1//x", which collapses
		// to "/racc1/x". replaceAll treats "//" as a regex, which here matches itself literally.
		return (getPathPrefix(prefix) + '/' + lockPath).replaceAll("//", "/");
	}
	
	public static String getZKLockRootPath(boolean useVersion2) {
		if (useVersion2) {
			// Version 2 ends in "/dlock/", version 1 in "/__dlock__". Both sit under "<zk
			// root><cluster>/runtime".
			return ZKFactory.getZkRootPath(getZookeeperUrl()) + CrossCluster.getClusterNameForPath() + "/runtime" + DLockFactory.DLOCK_PREFIX2;
		} else {
			return ZKFactory.getZkRootPath(getZookeeperUrl()) + CrossCluster.getClusterNameForPath() + "/runtime" + DLockFactory.DLOCK_PREFIX;
		}
	}
	
	public static String getRedisLockRootPath(boolean useVersion2) {
		if (useVersion2) {
			return "/" + CrossCluster.getClusterNameForPath() + DLockFactory.DLOCK_PREFIX2;
		} else {
			return "/" + CrossCluster.getClusterNameForPath() + DLockFactory.DLOCK_PREFIX;
		}
	}
	
	/**
	 * 获得锁专用的zk
	 * @return zk地址
	 */
	public static String getZookeeperUrl() {
		String zookeeper;
		// When split mode is on, the plural property DLock.zookeepers is read. A missing or blank
		// value falls back to configUrl. Only a missing configUrl leads to the logged localhost
		// default.
		if (BalanceConfig.get().isZkSplit()) {
			zookeeper = System.getProperty("DLock.zookeepers");
		} else {
			zookeeper = System.getProperty("DLock.zookeeper");
		}
		if (zookeeper == null || zookeeper.trim().length() == 0) {
			zookeeper = System.getProperty("configUrl");
			if (zookeeper == null) {
				zookeeper = "localhost:2181";
				String msg = "Unconfigured key: DLock.zookeeper" + "use default：" + " " + zookeeper;
				log.warn(msg);
			}
		}
		return zookeeper;
	}
	
	/**
	 * 获得锁专用的redis
	 * @return redis地址
	 */
	public static String getRedisUrl() {
		String url;
		// The Redis lookup follows the same order: a split or single property, then
		// redis.serversForCache, then "localhost:6379" with a warning.
		if (BalanceConfig.get().isRedisSplit()) {
			url = System.getProperty("DLock.redises");
		} else {
			url = System.getProperty("DLock.redis");
		}
		if (url == null || url.trim().length() == 0) {
			url = System.getProperty("redis.serversForCache");
			if (url == null) {
				url = "localhost:6379";
				String msg = "Unconfigured key: redis.serversForCache" + "use default：" + " " + url;
				log.warn(msg);
			}
		}
		return url;
	}
	
	public static String getHostAddress() {
		return hostAddress;
	}
	
	public static boolean isInstanceAlive(String instanceId) throws KDException {
		try {
			// The method is cached lazily without synchronization, so concurrent first calls may
			// each resolve it.
			if (isInstanceAlive == null) {
				Method m = Class.forName("kd.bos.monitor.service.LivingServiceUtils").getMethod("isInstanceAlive", String.class);
				m.setAccessible(true);
				isInstanceAlive = m;
			}
			return (Boolean)isInstanceAlive.invoke(null, instanceId);
		} catch (Exception e) {
			// Every failure is wrapped in a KDException with the dlock error code. That includes
			// reflection errors, exceptions thrown by the target and a null result failing to
			// unbox.
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}
	
	public static List<String> getInstanceList() throws KDException {
		String hosts = System.getProperty("configUrl");
		// Lists children of the monitor nodes path on the ZooKeeper named by configUrl. Each name
		// is cut at its first "(", e.g. "node7(extra)" becomes "node7".
		String path = ZKFactory.getZkRootPath(hosts) + CrossCluster.getClusterNameForPath() + "/runtime/monitor/nodes";
		CuratorFramework client = ZKFactory.getZKClient(hosts);
		List<String> instancePaths = null;
		try {
			instancePaths = client.getChildren().forPath(path);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
		List<String> ret = new ArrayList<>(instancePaths.size());
		for (String instancePath : instancePaths) {
			int i = instancePath.indexOf('(');
			if (i == -1)
				ret.add(instancePath);
			else
				ret.add(instancePath.substring(0, i));
		}
		return ret;
	}
	
}
