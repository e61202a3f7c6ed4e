/*
 * Reads the configUrl system property on every call; null when unset.
 */
package kd.bos.government;

/**
 * 治理模块使用的zk地址: 集群配置中心(configUrl)
 */
public class GovZKFactory {

	public static String getZKUrl() {
		return System.getProperty("configUrl");
	}
}
