/*
 * Reads, writes and watches nodes in the ZooKeeper named by the configUrl system property, always
 * through the client ZKFactory returns for that url. Every relative path goes through fullPath.
 * isModifyZKUrl builds on getValue and saveZK to record, per type of data, which url was last
 * used.
 */
package kd.bos.eye.util;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * The console's ZooKeeper (configUrl). Paths given to getValue, saveZK and addListener are relative to
 * the url's root path, e.g. "cluster/runtime/monitor/config/haMonitorConfig/ha.mc.config.init".
 */
public class EyeZkFactory {

	private static final Log logger = LogFactory.getLog(EyeZkFactory.class);

	public static String getZKUrl() {
		// Read on every call, so a changed system property applies to the next call; null when the
		// property is unset.
		return System.getProperty("configUrl");
	}

	public static CuratorFramework getZKClient() {
		return ZKFactory.getZKClient(getZKUrl());
	}

	private static String fullPath(String path) {
		String root = ZKFactory.getZkRootPath(getZKUrl());
		// The root is joined without adding a slash, and a leading "/" of the path is dropped. For
		// example, root "/a/" with "b/c" or "/b/c" gives "/a/b/c".
		return root + (path.startsWith("/") ? path.substring(1) : path);
	}

	/**
	 * @return the node's text, or null when the node is absent or can't be read
	 */
	public static String getValue(String path) {
		try {
			byte[] data = getZKClient().getData().forPath(fullPath(path));
			return data == null ? null : new String(data, StandardCharsets.UTF_8);
		} catch (KeeperException.NoNodeException e) {
			return null;
		} catch (Exception e) {
			logger.error("eye zk read failed: " + path, e);
			return null;
		}
	}

	/**
	 * Writes the node, creating it and its parents when absent.
	 */
	public static void saveZK(String path, String value) {
		String full = fullPath(path);
		// A null value is written as an empty node of zero bytes.
		byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		try {
			CuratorFramework client = getZKClient();
			if (client.checkExists().forPath(full) == null) {
				try {
					// Creating the node with its data in one call means it never exists without
					// that data.
					client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(full, data);
					return;
				} catch (KeeperException.NodeExistsException created) {
					// another node created it meanwhile: overwrite below
				}
			}
			// setData carries no version, so the last writer wins.
			client.setData().forPath(full, data);
		} catch (Exception e) {
			// Unlike getValue, a failed write is thrown, wrapped with the relative path.
			throw new IllegalStateException("eye zk write failed: " + path, e);
		}
	}

	/**
	 * Calls the listener with the child's name and its text (null when removed) for each child of the
	 * directory that is added, changed or removed, the existing children included.
	 */
	public static void addListener(String directory, ConfigurationChangeListener listener) {
		String full = fullPath(directory);
		try {
			CuratorFramework client = getZKClient();
			// The directory is made up front, and a concurrent create by someone else is
			// tolerated.
			if (client.checkExists().forPath(full) == null) {
				try {
					client.create().creatingParentsIfNeeded().forPath(full);
				} catch (KeeperException.NodeExistsException created) {
					// created meanwhile
				}
			}
			// true caches each child's data, which the CHILD_ADDED and CHILD_UPDATED branches read
			// through child.getData().
			PathChildrenCache cache = new PathChildrenCache(client, full, true);
			cache.getListenable().addListener((c, event) -> {
				ChildData child = event.getData();
				// Events such as connection changes carry no child data and are skipped.
				if (child == null) {
					return;
				}
				// The key is the last path segment; for example,
				// ".../haMonitorConfig/ha.mc.config.init" gives "ha.mc.config.init".
				String key = child.getPath().substring(child.getPath().lastIndexOf('/') + 1);
				switch (event.getType()) {
				case CHILD_ADDED:
				case CHILD_UPDATED:
					listener.onChange(key, child.getData() == null ? null : new String(child.getData(), StandardCharsets.UTF_8));
					break;
				case CHILD_REMOVED:
					listener.onChange(key, null);
					break;
				default:
					break;
				}
			});
			// start() in its default mode posts the existing children as CHILD_ADDED events, which
			// is how they first reach the listener.
			cache.start();
		} catch (Exception e) {
			throw new IllegalStateException("eye zk listener failed: " + directory, e);
		}
	}

	/**
	 * Whether the ZooKeeper url differs from the one recorded when the data of this kind was last set
	 * up in it (also true the first time); the current url is recorded for the next call.
	 */
	public static synchronized boolean isModifyZKUrl(String type) {
		// One record per type under the cluster's runtime config; for example, type "ha" gives
		// "<cluster>/runtime/monitor/config/zkUrl/ha". Being static synchronized, the
		// read-compare-write runs one thread at a time in this JVM.
		String path = Instance.getClusterName() + "/runtime/monitor/config/zkUrl/" + type;
		String url = getZKUrl();
		// A missing record reads as null and differs from any url, so the first call returns true.
		// If configUrl is also unset, both are null and the call returns false.
		if (Objects.equals(url, getValue(path))) {
			return false;
		}
		saveZK(path, url);
		return true;
	}
}
