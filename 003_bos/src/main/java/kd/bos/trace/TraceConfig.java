package kd.bos.trace;

import kd.bos.trace.tracer.EnableConfig;
import kd.bos.util.SystemProperties;

/**
 * Resolves trace switches from properties. The debug key turns on spans, tags, events, types and
 * tracing itself.
 */
public class TraceConfig {
	
    private static final String KEY_TRACE_DEBUG = "gov.trace.debug";
	private static final String KEY_TRACE_ENABLE = "gov.trace.enable";
	private static final String KEY_TRACE = "gov.trace";
	private static final String KEY_EVENTS_ENABLE = "gov.trace.events.enable";
	private static final String KEY_TAGS_ENABLE = "gov.trace.tags.enable";
	
	/**
	 * 检查某个事件标签是否可以启用。
	 * <p>
	 * Checks if a specific event tag is enabled. Environment properties is checked in priority, and system properties if not exists.
	 * 
	 * @param type 标签类型，一般为当前模块的名称。
	 * 				<p>
	 * 				Generally the name of the current module.
	 * @param event 事件名称。
	 * 				<p>
	 * 				The name of event.
	 * @return 是否可以启用。
	 *         <p>
	 *         Whether it is enable.
	 */
	public static boolean isEventEnable(String type, String event) {
		
		// Precedence: debug key, then the global events switch, then the per-type per-event key.
		if (isTrue(KEY_TRACE_DEBUG)) {
			return true;
		}
		if (isTrue(KEY_EVENTS_ENABLE)) {
			return true;
		}

		return isEnable(false, type, "events", event);
	}
	
	/**
     * Get the value of a specified system property.
	 * <p>
	 * Environment properties is checked in priority, and system properties if not exists.
	 * 
     * @param key key  
     * @return value，return null if not exists
     */
	private static final String getProperty(String key) {
		// EnableConfig is consulted only when SystemProperties has no value for the key.
		String v = SystemProperties.get(key);
		if (v == null) {
			return EnableConfig.getProperty(key);
		} else {
			return v;
		}
	}
	
	/**
	 * Check the value of a specified boolean system property.
	 * <p>
	 * Environment properties is checked in priority, and system properties if not exists.
	 * 
	 * @param key key
	 * @return true or false
	 */
	private static boolean isTrue(String key) {
		// Only the exact lowercase "true" counts here, while isEnable and isSwordEnable accept any
		// case through Boolean.parseBoolean.
		return "true".equals(getProperty(key));
	}
	
	/**
	 * 检查某个标签是否可以启用。
	 * <p>
	 * Checks if a specific tag is enabled. Environment properties is checked in priority, and system properties if not exists. 
	 * 
	 * @param type 标签类型，一般为当前模块的名称。
	 * 				<p>
	 * 				Generally the name of the current module.
	 * @param tag 标签名称。
	 * 				<p>
	 * 				The name of tag.
	 * @return 是否可以启用。
	 *         <p>
	 *         Whether it is enable.
	 */
	public static boolean isTagEnable(String type, String tag) {
		
		if (isTrue(KEY_TRACE_DEBUG)) {
			return true;
		}
		if (isTrue(KEY_TAGS_ENABLE)) {
			return true;
		}

		// Keys are type, "tags", tag. For example, type rpc and tag sql give
		// gov.trace.rpc.tags.sql.enable.
		return isEnable(false, type, "tags", tag);
	}
	
	/**
	 * 检查某个跨度是否可以启用。
	 * <p>
	 * Checks if a specific span is enabled. Environment properties is checked in priority, and system properties if not exists. 
	 * 
	 * @param type 跨度类型，一般为当前模块的名称。
	 * 				<p>
	 * 				Generally the name of the current module.
	 * @param spanName 跨度名称。
	 * 				<p>
	 * 				The name of span.
	 * @return 是否可以启用。
	 *         <p>
	 *         Whether it is enable.
	 */
	public static boolean isSpanEnable(String type, String spanName) {
		if ("true".equals(getProperty(KEY_TRACE_DEBUG))) {
			return true;
		}

		// The default of true applies only to non-sword reporter types, because isSwordEnable
		// replaces the default.
		return isEnable(true, type, spanName);
	}
	
	/**
	 * 检查某个类型是否可以启用。
	 * <p>
	 * Checks if a specific type is enabled. Environment properties is checked in priority, and system properties if not exists. 
	 * 
	 * @param type 类型，一般为当前模块的名称。
	 * 				<p>
	 * 				Generally the name of the current module.
	 * @return 是否可以启用。
	 *         <p>
	 *         Whether it is enable.
	 */
	public static boolean isTypeEnable(String type) {
		if (isTrue(KEY_TRACE_DEBUG)) {
			return true;
		}

		return isEnable(true, type);
	}
	
	/**
	 * 检查系统是否可以启用调用跟踪。
	 * <p>
     * Whether the system is enabled to trace. 
	 *  
	 * @return 是否可以启用
	 */
	public static boolean isTraceEnable() {
		return isTrue(KEY_TRACE_DEBUG) || isTrue(KEY_TRACE_ENABLE);
	}
	private static boolean isEnable(boolean defaultValue, String ... configKeys) {
		// The reporter type is read from the JVM system property, not through getProperty. The
		// default "sword" uses its own key scheme.
		String type = System.getProperty("gov.trace.reporter.type", "sword");
		//sword 使用的判断逻辑
		if (type.equals("sword")) {
			return isSwordEnable(defaultValue, configKeys);
		}
		// Builds gov.trace.<key1>.<key2>....enable. For example, type rpc and span query give
		// gov.trace.rpc.query.enable.
		StringBuilder sb = new StringBuilder(32);
		sb.append(KEY_TRACE);
		
		for (String key : configKeys ) {
			sb.append('.').append(key);
		}
		
		if (configKeys != null && configKeys.length > 0) {
			sb.append('.');
		}
		
		sb.append("enable");
		
		String v = getProperty(sb.toString());
		if (v == null) {
			// A missing key yields the caller's default. A present value other than "true" in any
			// case yields false.
			return defaultValue;
		}
		
		return Boolean.parseBoolean(v);
		
	}
	
	/**
	 * Builds gov.trace.sword.<keys>.enable, then falls back to a wildcard on the first key, then
	 * to the vip switch.
	 */
	private static boolean isSwordEnable(boolean defaultValue, String ... configKeys) {
		String traceType = null;

		//默认开关取自系统属性 trace.reporter.sword.vip.enable，
		//若配置不合法默认为false
		defaultValue = Boolean.getBoolean("trace.reporter.sword.vip.enable");
		StringBuilder sb = new StringBuilder(32);
		sb.append(KEY_TRACE);
		sb.append('.').append("sword");
		
		for (String key : configKeys ) {
			sb.append('.').append(key);
		}
		
		if (configKeys != null && configKeys.length > 0) {
			sb.append('.');
			// The first key, normally the type, drives the wildcard lookup below.
			traceType = configKeys[0];
		}
		
		sb.append("enable");
		
		String v = getProperty(sb.toString());
		if (v == null) {
			StringBuilder strBuil = new StringBuilder(32);
			// Wildcard fallback. For type rpc this reads gov.trace.sword.rpc.*.enable.
			strBuil.append(KEY_TRACE).append('.').append("sword").append('.').append(traceType).append(".*").append(".enable");
			v = getProperty(strBuil.toString());
		}
		if (v == null) {
			return defaultValue;
		}
		
		return Boolean.parseBoolean(v);
		
	}

	
}
