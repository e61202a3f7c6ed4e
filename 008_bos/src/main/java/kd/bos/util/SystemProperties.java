/*
 * Reads JVM system properties, and getWithEnv falls back to environment variables when a property
 * is unset.
 */
package kd.bos.util;

/**
 * 系统属性, 取不到时读环境变量
 */
public class SystemProperties {

	public static String get(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	/**
	 * 先取系统属性, 再取同名环境变量, 最后取把点换成下划线的大写环境变量(如 a.b -&gt; A_B)
	 */
	public static String getWithEnv(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			value = System.getenv(key);
		}
		if (value == null) {
			// For example, "gray.update" is looked up as GRAY_UPDATE; other characters such as '-'
			// stay as they are.
			value = System.getenv(key.replace('.', '_').toUpperCase());
		}
		return value;
	}
}
