/*
 * Wraps a configuration so that every value read or changed has its variables filled in by the
 * shared VarMap, which also records the key as a user of those variables.
 */
package kd.bos.config.client.var;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

/**
 * 取值时替换变量的配置
 */
public class VarProxyConfiguration extends Configuration {

	private final Configuration target;
	private final VarMap varMap;

	public VarProxyConfiguration(Configuration target, VarMap varMap) {
		this.target = target;
		this.varMap = varMap;
		target.addConfigurationChangeListener((key, value) -> fireConfigurationChanged((String) key,
				value == null ? null : varMap.transform((String) key, (String) value)));
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// Asks with a null default, so the caller's default is returned without variable filling.
		String v = target.getProperty(key, null);
		return v == null ? defaultValue : varMap.transform(key, v);
	}

	@Override
	public Iterator<String> keys() {
		return target.keys();
	}
}
