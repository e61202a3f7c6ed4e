package kd.bos.config.client.util;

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
		return ZKFactory.getZkRootPath(url) + clusterName + "/configs/" + appName;
	}
}
