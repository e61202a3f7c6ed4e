/*
 * Serves a copy of the system properties taken at construction, and lookups and keys see only that
 * copy, never later writes.
 */
package kd.bos.config.client.abc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.config.client.Configuration;

/**
 * 创建时的系统属性(启动参数等). 之后由配置变化写入的系统属性不在其中, 以免遮住配置中心的值
 */
public class SystemPropertiesConfiguration extends Configuration {

	/**
	 * Filled only in the constructor, with keys and values stored in their String.valueOf forms.
	 */
	private final Map<String, String> properties = new HashMap<>();

	public SystemPropertiesConfiguration() {
		// 只读属性表本身, 不经 getProperty 回退到配置
		System.getProperties().forEach((k, v) -> properties.put(String.valueOf(k), String.valueOf(v)));
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return properties.getOrDefault(key, defaultValue);
	}

	@Override
	public Iterator<String> keys() {
		return properties.keySet().iterator();
	}
}
