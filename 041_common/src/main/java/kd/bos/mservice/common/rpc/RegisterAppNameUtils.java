/*
 * Register and lookup names are built the same way. When mservice.feign.register.withappname is
 * true, every name is the local instance's app name, and lookup names are the appId itself.
 * Otherwise a name is the cluster name without underscores, "-", the appId without underscores,
 * "." and the interface name. When the "gray" AppGroupStrategy extension gives a group other than
 * defaultGroup, "-" and the group are appended. Lookup takes the interface from the
 * FeignRequsetParam stored for the current thread, so the per-thread setters must run before
 * getLookupAppName is called.
 */
package kd.bos.mservice.common.rpc;

import kd.bos.mservice.MserviceConstants;
import kd.bos.mservice.common.rpc.appgroup.AppGroupStrategy;
import kd.bos.mservice.sdk.extension.SdkExtensionFactory;
import kd.bos.mservice.sdk.instance.KdInstance;
import kd.bos.thread.ThreadTruck;

/**
 * Builds registry service names and keeps per-request values in ThreadTruck.
 */
public class RegisterAppNameUtils {
	public static final String APP_PREFIX = "KDMSERVICE";
	/**
	 * The accessors below use these same literals directly rather than the constants, so a change
	 * to a key must be made in both places.
	 */
	public static final String REQUESTAPPID = "feign.request.appid";
	public static final String REQUESTAPPID_ORIGINAL = "feign.request.appid.original";
	public static final String REQUESTAPPID_FEIGNREQUSETPARAM = "feign.request.feignparams";
	public static final String REQUEST_HOST = "feign.request.host";
	public static final String REQUEST_CODECTYPE = "mservice.request.codectype";

	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case. The
	 * property is read once at class load, so a later change has no effect.
	 */
	private final static boolean isRegisterWithAppName = Boolean
			.getBoolean("mservice.feign.register.withappname");

	private static final SdkExtensionFactory<AppGroupStrategy> lookupFactory = SdkExtensionFactory
			.getExtensionFacotry(AppGroupStrategy.class);

	/***
	 * 如果参数为true，则注册的服务名为应用名。
	 */
	public static boolean isRegisterWithAppName() {
		return isRegisterWithAppName;
	}

	/**
	 * 根据服务名，获取对应的注册的服务名称。
	 */
	public static String getRegisterAppName(String appId, String interfaceName) {
		// Example: cluster "my_cluster", appId "bos_app", interface "Svc" and gray group "g1" give
		// "mycluster-bosapp.Svc-g1". Underscores are stripped from the cluster and appId but kept
		// in the interface name.
		if (isRegisterWithAppName) {
			return KdInstance.getAppName();
		}
		String groupName = "defaultGroup";
		// Registration asks the strategy's getRegisterAppName, while lookup uses getAppGroup, so a
		// strategy must return the same group from both for lookups to find registered names.
		if (lookupFactory.existsExtension("gray")) {
			groupName = lookupFactory.getExtension("gray").getRegisterAppName(
					appId);
		}
		groupName = "defaultGroup".equals(groupName) ? "" : "-" + groupName;

		return getRegisterInterfaceName(appId.replaceAll("_", "") + "."
				+ interfaceName)
				+ groupName;
	}

	/**
	 * 获取应用对应的分组名称。
	 */
	public static String getGroupName(String appId) {
		String groupName = "defaultGroup";
		if (lookupFactory.existsExtension("gray")) {
			groupName = lookupFactory.getExtension("gray").getAppGroup(appId);
		}
		return groupName;
	}

	/***
	 * 获取查询服务时候的应用名。
	 */
	public static String getLookupAppName(String appId) {
		// In app-name mode the target appId is returned unchanged and no group suffix is added.
		if (isRegisterWithAppName) {
			return appId;
		}
		String groupName = getGroupName(appId);
		groupName = "defaultGroup".equals(groupName) ? "" : "-" + groupName;
		// Dispatch requests (kdDispatchServiceFeign) set no FeignRequsetParam: they go to the dispatch service.
		FeignRequsetParam fparam = getRequestFeignParam();
		String interfaceName = fparam == null ? MserviceConstants.KD_BOS_SERVICE_DISPATCHSERVICE : fparam.getInterfaceName();

		return getRegisterInterfaceName(appId.replaceAll("_", "") + "."
				+ interfaceName)
				+ groupName;
	}

	/**
	 * 获取注册服务对应的名称。
	 * 
	 * @param interfaceName
	 *            接口名称
	 */
	public static String getRegisterInterfaceName(String interfaceName) {
		if (isRegisterWithAppName) {
			return KdInstance.getAppName();
		}
		return KdInstance.getClusterName().replaceAll("_", "") + "-"
				+ interfaceName;
	}

	public static String getRequestAppID() {
		return (String) ThreadTruck.get("feign.request.appid");
	}

	/**
	 * A null appid is ignored and any earlier value stays. Otherwise it is stored both uppercased
	 * and as given, so "bos" is kept as "BOS" and "bos".
	 */
	public static void setRequestAppID(String appid) {
		if (appid != null) {
			ThreadTruck.put("feign.request.appid", appid.toUpperCase());
			ThreadTruck.put("feign.request.appid.original", appid);
		}
	}

	public static String getOriginaRequestAppID() {
		return (String) ThreadTruck
				.get("feign.request.appid.original");
	}

	public static String getRequestHost() {
		return (String) ThreadTruck.get("feign.request.host");
	}

	public static void setRequestHost(String host) {
		// A null host is ignored, leaving any earlier host in place.
		if (host != null)
			ThreadTruck.put("feign.request.host", host);
	}

	public static void removeRequestAppID() {
		ThreadTruck.remove("feign.request.appid");
		ThreadTruck.remove("feign.request.appid.original");
	}

	public static void removeRequestHost() {
		ThreadTruck.remove("feign.request.host");
	}

	public static FeignRequsetParam getRequestFeignParam() {
		return (FeignRequsetParam) ThreadTruck
				.get("feign.request.feignparams");
	}

	public static void setRequestFeignParam(FeignRequsetParam fparam) {
		ThreadTruck.put("feign.request.feignparams", fparam);
	}

	public static void removeRequestFeignParam() {
		ThreadTruck.remove("feign.request.feignparams");
	}

	public static String getRequestCodecType() {
		return (String) ThreadTruck.get("mservice.request.codectype");
	}

	public static void setRequestCodecType(String fparam) {
		ThreadTruck.put("mservice.request.codectype", fparam);
	}

	public static void removeRequestCodecType() {
		ThreadTruck.remove("mservice.request.codectype");
	}

	/**
	 * Removes all four per-thread entries. If a FeignRequsetParam is left behind, a later
	 * getLookupAppName on the same thread would resolve the earlier request's interface.
	 */
	public static void clearAll() {
		removeRequestAppID();
		removeRequestHost();
		removeRequestFeignParam();
		removeRequestCodecType();
	}
}
