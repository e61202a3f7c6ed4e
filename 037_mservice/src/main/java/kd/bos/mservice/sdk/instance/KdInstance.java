/*
 * Reads the cluster name, app name and appSplit flag once, when the class is initialized, and
 * serves them through static getters.
 */
package kd.bos.mservice.sdk.instance;

import kd.bos.util.SystemProperties;

public class KdInstance {
	public static final String KEY_CLUSTERNAME = "clusterName";
	public static final String KEY_APPNAME = "appName";
	public static final String KEY_APPSPLIT = "appSplit";

	private static String clusterName = SystemProperties.getWithEnv(KEY_CLUSTERNAME);
	private static String appName;
	private static boolean appSplit;

	static {
		// A missing required value throws an Error during class initialization. The first use then
		// fails with ExceptionInInitializerError, and every later use fails with
		// NoClassDefFoundError.
		if (clusterName == null)
			throw new Error("clusterName not configured.");
		appName = SystemProperties.getWithEnv(KEY_APPNAME);
		if (appName == null)
			throw new Error("appName not configured.");

		// parseBoolean gives false for null or any text other than "true", in any letter case.
		appSplit = Boolean.parseBoolean(SystemProperties.getWithEnv(KEY_APPSPLIT));
	}

	/**
	 * <p>集群名</p>
	 * @return 集群名
	 */
	public static String getClusterName() {
		return clusterName;
	}

	/**
	 * <p>应用名</p>
	 * @return 应用名
	 */
	public static String getAppName() {
		return appName;
	}

	/**
	 * <p>appSplit配置是否开启</p>
	 * @return appSplit配置是否开启
	 * <p>true：开启，false：关闭</p>
	 */
	public static boolean isAppSplit() {
		return appSplit;
	}
}
