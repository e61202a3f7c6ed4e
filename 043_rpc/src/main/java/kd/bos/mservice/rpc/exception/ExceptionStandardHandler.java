/*
 * Builds the user-facing RPC error message by filling in the API name and the application display
 * name on an RpcErrorInfo, then handing it to RpcErrorCode.getMsgByCode. On the Feign path, the
 * API name comes from the request and the app id from RegisterAppNameUtils. The RestTemplate path
 * uses the app id already stored on the error info. Display names come from a classpath properties
 * file. That file is loaded once, on the first lookup with a non-empty app id, into a shared map
 * with lower-cased keys.
 */
package kd.bos.mservice.rpc.exception;

import feign.Request;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.mservice.common.exception.RpcErrorCode;
import kd.bos.mservice.common.exception.RpcErrorInfo;
import kd.bos.mservice.common.rpc.FeignRequsetParam;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.StringUtils;

/**
 * 错误解决方案
 *
 */
public class ExceptionStandardHandler {

	/**
	 * Becomes true on the first non-empty lookup, so the file is read at most once, even when that
	 * read fails.
	 */
	private static final AtomicBoolean initAppId = new AtomicBoolean(false);
	/**
	 * Maps lower-cased app ids to display names; filled by the one-time load and only read
	 * afterwards.
	 */
	private static final Map<String, String> appIdNames = new ConcurrentHashMap<>();

	//feign消费端标准提示错误
	public static String getFeignStandardErrorMessage(Request request, RpcErrorInfo rpcErrorInfo) {
		String appId = RegisterAppNameUtils.getRequestAppID();
		//未设置ApiName时才自动计算
		if (rpcErrorInfo.getApiName() == null) {
			FeignRequsetParam feignRequsetParam = RegisterAppNameUtils.getRequestFeignParam();
			// Positional dispatch arguments from the thread's FeignRequsetParam; when none are
			// set, getApiName falls back to the Feign config key.
			String fullApiName = getApiName(request, feignRequsetParam == null ? null : feignRequsetParam.getParams(), appId);
			rpcErrorInfo.setApiName(fullApiName);
		}
		if (rpcErrorInfo.getAppIdName() == null) {
			rpcErrorInfo.setAppIdName(getAppIdName(appId));
		}
		// The names are written back into rpcErrorInfo, so values that are already set are kept
		// and never recomputed.
		String errorMsg = RpcErrorCode.getMsgByCode(rpcErrorInfo);
		return errorMsg;
	}

	//restTemplate消费端标准提示错误信息
	public static String getRestTemplateStandardErrorMessage(RpcErrorInfo rpcErrorInfo) {
		// Without an app id the display name stays null.
		if (rpcErrorInfo.getAppIdName() == null && rpcErrorInfo.getAppId() != null) {
			rpcErrorInfo.setAppIdName(getAppIdName(rpcErrorInfo.getAppId()));
		}
		String errorMsg = RpcErrorCode.getMsgByCode(rpcErrorInfo);
		return errorMsg;
	}

	private static String getAppIdName(String appId) {
		//本地appId的组，默认为空,如果不为空，则展示分组名
		String appgroup = RegisterAppNameUtils.getGroupName(appId);
		// Example: group "g1", app id "bos" and resource name N give "N(g1.bos)"; in
		// "defaultGroup" this becomes "N(bos)"; with no resource entry it becomes "(g1.bos)".
		if ("defaultGroup".equals(appgroup)) {
			appgroup = "";
		} else {
			appgroup = appgroup + ".";
		}
		String appIdName = getAppIdNameByResources(appId);
		//appId中文名称
		appIdName = (appIdName == null ? "" : appIdName) +
				(appId == null ? "" : "(" + appgroup + appId + ")");
		return appIdName;
	}

	private static String getApiName(Request request, Object[] args, String appId) {
		//调用派发接口
		if (request.url().endsWith("kdDispatchServiceFeign") && args != null && args.length > 2) {
			StringBuilder apiNameBuild = new StringBuilder();
			//它是完整的接口返回给前端
			String serviceName = String.valueOf(args[1]);
			String methodName = String.valueOf(args[2]);
			if ("batchInvokeAction".equals(methodName)) {
				// For batch calls, the real method name comes from the thread under
				// "batchInvokeAction", with the app id prefix removed. Example: app id "bos",
				// value "bos.save" and service "svc" give "svc:(save)".
				String urlMethodName = (String) ThreadTruck.get("batchInvokeAction");
				if (StringUtils.isNotEmpty(urlMethodName)) {
					methodName = "(" + urlMethodName.replace(appId + ".", "") + ")";
				}
			}
			String fullApiName = apiNameBuild.append(serviceName).append(":").append(methodName).toString();
			return fullApiName;
		} else {
			//restful接口直接获取配置中的configKey
			return request.requestTemplate().methodMetadata().configKey();
		}
	}


	/**
	 * 通过resources下的appid.properties文件获取到对应AppId的中文名称
	 */
	public static String getAppIdNameByResources(String appId) {
		try {
			if (StringUtils.isEmpty(appId)) {
				return "";
			}
			// Only the thread that wins compareAndSet loads the file.
			if (initAppId.compareAndSet(false, true)) {
				Properties properties = new Properties();
				// A missing resource yields a null stream; the reader constructor then throws,
				// which ends up in the catch below.
				try (
						InputStream inputStream = ExceptionStandardHandler.class.getResourceAsStream("/resources/appid.properties");
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);

				) {
					// 加载Properties对象
					properties.load(inputStreamReader);
					// 遍历Properties对象，存入键值对
					Enumeration<?> enumeration = properties.propertyNames();
					while (enumeration.hasMoreElements()) {
						String key = (String) enumeration.nextElement();
						String value = properties.getProperty(key);
						// Keys are lower-cased so lookups ignore case; when two keys differ only
						// in case, the one enumerated last wins.
						appIdNames.put(key.toLowerCase(), value);
					}
				}
			}
			// Returns null for ids that are not in the file.
			return appIdNames.get(appId.toLowerCase());
		} catch (Exception e) {
			// Any failure is rethrown with this fixed message, and the cause is dropped.
			throw new RuntimeException("can't found appid.properties");
		}

	}

}
