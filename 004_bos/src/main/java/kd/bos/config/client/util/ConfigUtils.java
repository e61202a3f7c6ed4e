/*
 * Builds the ZooKeeper paths of configuration nodes and the ordered list of application names
 * whose configuration an instance reads.
 */
package kd.bos.config.client.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * 配置在 ZooKeeper 中的位置: {@code <根路径><集群>/configs/<应用>}, 集群公共配置的应用名为 common
 */
public class ConfigUtils {

	public static final String COMMON = "common";

	/**
	 * 集群公共配置的路径, ZooKeeper 取 configUrl
	 */
	public static String getCommonPropertyPath(String clusterName) {
		return getPropertyPath(System.getProperty("configUrl"), clusterName, COMMON);
	}

	public static String getPropertyPath(String url, String clusterName, String appName) {
		// Example: cluster test and app mservice give the url's root path followed by
		// test/configs/mservice.
		return ZKFactory.getZkRootPath(url) + clusterName + "/configs/" + appName;
	}

	/**
	 * 本实例的应用 (configAppName) 在前, 公共配置在后
	 */
	public static String[] getConfigAppNames() {
		List<String> names = new ArrayList<>();
		String[] apps = Instance.getConfigAppName();
		if (apps != null) {
			names.addAll(Arrays.asList(apps));
		}
		// Without configAppName the result is just common; an app named common in that setting
		// would appear twice.
		names.add(COMMON);
		return names.toArray(new String[0]);
	}
}
