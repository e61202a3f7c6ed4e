/*
 * Answers questions about the running node from configuration: cluster and app names, deployment
 * flags, application lists and an instance id. Every getter reads its setting on each call. The
 * one exception is the generated instance id, which is built once and kept for the life of the
 * process.
 */
package kd.bos.instance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

/**
 * 当前节点(实例)的信息, 均取自配置项
 */
public class Instance {

	/**
	 * The generated id, cached after first use; volatile so the double-checked lock in
	 * getInstanceId publishes it fully built.
	 */
	private static volatile String instanceId;

	public static String getClusterName() {
		return SystemProperties.getWithEnv("clusterName");
	}

	public static String getAppName() {
		return SystemProperties.getWithEnv("appName");
	}

	/**
	 * 配置项 instanceId; 未配置时由本机地址、web 端口和进程号生成, 进程内不变
	 */
	public static String getInstanceId() {
		String id = SystemProperties.getWithEnv("instanceId");
		// A configured id always wins and is re-read on each call; the generated one is used only
		// while the setting is absent.
		if (id != null) {
			return id;
		}
		if (instanceId == null) {
			synchronized (Instance.class) {
				if (instanceId == null) {
					// Example: local address A, web port 8080 and pid 4242 give A-8080-4242; "0"
					// is what getWebPort receives as its fallback.
					instanceId = NetAddressUtils.getLocalIpAddress() + "-" + WebPortUtil.getWebPort("0") + "-"
							+ ProcessHandle.current().pid();
				}
			}
		}
		return instanceId;
	}

	public static boolean isAppSplit() {
		// Boolean.parseBoolean is true only for "true" in any case; null or other text gives
		// false, as for every flag here.
		return Boolean.parseBoolean(SystemProperties.getWithEnv("appSplit"));
	}

	/**
	 * web 与微服务部署在同一节点
	 */
	public static boolean isWebMserviceInOne() {
		return Boolean.parseBoolean(SystemProperties.getWithEnv("webmserviceinone"));
	}

	public static boolean isLightWeightDeploy() {
		return Boolean.parseBoolean(SystemProperties.getWithEnv("lightweightdeploy"));
	}

	/**
	 * 只作 web 的节点
	 */
	public static boolean isStandaloneWebNode() {
		return WebPortUtil.isWebNode() && !isWebMserviceInOne();
	}

	public static boolean isDebugInstance() {
		return Boolean.parseBoolean(SystemProperties.getWithEnv("debug"));
	}

	/**
	 * 监控台暂停了本节点的服务(配置项 pausedServiceByMonitor)
	 */
	public static boolean isPausedServiceByMonitor() {
		// Read with System.getProperty only, unlike the other settings, which go through
		// SystemProperties.getWithEnv.
		return Boolean.parseBoolean(System.getProperty("pausedServiceByMonitor"));
	}

	/**
	 * 本节点部署的应用, 未配置 appIds 时为 null
	 */
	public static String[] getAppIds() {
		String str = SystemProperties.getWithEnv("appIds");
		// A blank setting yields an empty array; only an absent setting yields null.
		return str == null ? null : parseAppIds(str);
	}

	/**
	 * 节点内部使用的应用(配置项 innerAppIds), 未配置时为 null
	 */
	public static String[] getInnerAppIds() {
		String str = SystemProperties.getWithEnv("innerAppIds");
		return str == null ? null : parseAppIds(str);
	}

	/**
	 * 读取的配置应用名(配置项 configAppName, 逗号分隔), 未配置时为 null
	 */
	public static String[] getConfigAppName() {
		String str = SystemProperties.getWithEnv("configAppName");
		return str == null ? null : parseAppIds(str);
	}

	/**
	 * 拆分以逗号或分号分隔的应用列表, 去掉空白与空项
	 */
	public static String[] parseAppIds(String str) {
		List<String> ids = new ArrayList<>();
		// Example: " a, b;;c " gives [a, b, c].
		for (String id : str.split("[,;]")) {
			id = id.trim();
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		return ids.toArray(new String[0]);
	}

	/**
	 * 本节点应用所在的云
	 */
	public static Set<String> getDeployedClouds() {
		Set<String> clouds = new HashSet<>();
		String[] appIds = getAppIds();
		if (appIds != null) {
			for (String appId : appIds) {
				// Apps that map to no cloud are skipped and duplicates collapse in the set;
				// without appIds the result is empty, never null.
				String cloud = getDeployedCloudByApp(appId);
				if (cloud != null) {
					clouds.add(cloud);
				}
			}
		}
		return clouds;
	}

	/**
	 * 应用所在的云(各租户共有的映射), 不属于任何云时为 null
	 */
	public static String getDeployedCloudByApp(String appId) {
		return Cluster.getCloudByApp(appId, null);
	}
}
