/*
 * Reads the trace.dubbo.enabled system property: absent means enabled, otherwise
 * Boolean.parseBoolean decides, so only a case-insensitive "true" enables it.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

public class DubboTraceProperties {

	private static String KEY = "trace.dubbo.enabled";

	/**
	 * 默认返回true
	 * <ul>
	 * <li>未配置返回true</li>
	 * <li>配置true返回true</li>
	 * <li>配置非true返回false</li>
	 * </ul>
	 */
	public static boolean isTraceEnable() {
		String prop = System.getProperty(KEY);
		return prop == null ? true : Boolean.parseBoolean(prop);
	}

}
