/*
 * Finds a service implementation for an interface. It prefers a local in-process bean when local
 * lookup is allowed and otherwise returns a cached remote proxy built by ProxyFactory. The static
 * initializer decides once whether local lookup is allowed: always on debug instances, otherwise
 * from dubbo.service.lookup.local, and when that is unset, off if the JVM was started with a JDWP
 * agent. Proxies are cached per interface, app, protocol and codec, or per interface and endpoint
 * address.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.dubbo.debug.LocalDebugProxy;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.util.AppUtils;

public class DubboServiceLookup implements MServiceLookup {
	private static final Log log = LogFactory.getLog(DubboServiceLookup.class);
	private static ErrorCode errorCode = new ErrorCode("DubboServiceLookup", "%s");

	private static ConcurrentHashMap<String, Object> appIdInstanceMap = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, Object> hostInstanceMap = new ConcurrentHashMap<>();

	private static boolean debugInstance = false;

	/**
	 * Defaults to true, and stays true if the startup checks throw.
	 */
	private static boolean canlooluplocal = true;

	static {
		debugInstance = Instance.isDebugInstance();
		if (debugInstance) {
			canlooluplocal = true;
		} else {
			try {
				String str = System.getProperty("dubbo.service.lookup.local");
				if (str != null) {
					canlooluplocal = Boolean.parseBoolean(str);
				} else {
					// a JDWP agent means the JVM is being debugged remotely
					List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
					for (String arg : args) {
						if (arg.startsWith("-agentlib:jdwp")) {
							canlooluplocal = false;
							break;
						}
					}
				}
			} catch (Exception | Error e) {
				log.warn(e);
			}
		}
	}

	public static boolean getCanlooluplocal() {
		return canlooluplocal;
	}

	public static ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Used when apps are not split: appId, protocol and codec are ignored, and one proxy per
	 * interface is shared.
	 */
	private <T> T lookupNotAppSplit(Class<T> clazz) {
		if (canlooluplocal) {
			T bean = DubboBeanManager.getLocalServiceInstance(clazz);
			if (bean != null) {
				return bean;
			}
		}
		ReferenceConfig config = DubboBeanManager.getReferenceConfig(clazz.getName());
		// Returns null when no reference config is registered under the interface name; nothing is
		// cached in that case.
		if (config == null) {
			return null;
		}

		// The "_" suffix keeps this key apart from the colon-separated keys of doLookupImpl in the
		// same map.
		String key = clazz.getName() + "_";
		return (T) appIdInstanceMap.computeIfAbsent(key, k -> {
			return ProxyFactory.createProxyNoAppId(clazz);
		});
	}

	public <T> T lookup(Class<T> clazz, String appId) {
		boolean debugMode = DebugUtil.isDebugMode();
		// In debug mode or on a debug instance, every appId is replaced with "debug", so all
		// lookups share the debug proxies.
		if (debugMode || debugInstance) {
			appId = "debug";
		}
		// The rpc path always uses protocol "rpc" and codec "javaobj".
		T obj = doLookupImpl(clazz, appId, "rpc", "javaobj");
		if (canlooluplocal) {
			obj = LocalDebugProxy.debugProxy(clazz, obj);
		}
		return obj;
	}

	@Override
	public <T> T lookupHttp(Class<T> clazz, String appId, String dataCodecType) {
		boolean debugMode = DebugUtil.isDebugMode();
		if (debugMode || debugInstance) {
			appId = "debug";
		}

		T obj = doLookupImpl(clazz, appId, "http", dataCodecType);
		if (canlooluplocal) {
			obj = LocalDebugProxy.debugProxy(clazz, obj);
		}
		return obj;

	}

	private <T> T doLookupImpl(Class<T> clazz, String appId, String prototol, String dataCodecType) {
		if (!Instance.isAppSplit() && !AppUtils.isDeployAloneApp(appId)) {
			return lookupNotAppSplit(clazz);
		}
		if (canlooluplocal) {
			Object bean = DubboBeanManager.getLocalServiceInstance(clazz, appId);
			if (bean != null) {
				return (T) bean;
			}
		}
		// Example key: "com.x.Svc:fi:http:json"; computeIfAbsent builds one proxy per key and
		// reuses it afterwards.
		String key = clazz.getName() + ":" + appId + ":" + prototol + ":" + dataCodecType;
		return (T) appIdInstanceMap.computeIfAbsent(key, k -> {
			return ProxyFactory.createProxy(clazz, appId, prototol, dataCodecType);
		});
	}

	public <T> T lookupEndpoint(Class<T> clazz, String ip) {

		// Kept in a separate map, giving one proxy per interface and IP.
		String key = clazz.getName() + "_" + ip;
		return (T) hostInstanceMap.computeIfAbsent(key, k -> {
			return ProxyFactory.createProxyEndpoint(clazz, ip);
		});
	}
}
