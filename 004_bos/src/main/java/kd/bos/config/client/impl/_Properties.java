/*
 * Starts as a copy of the wrapped table; getProperty checks that copy first, then
 * ConfigurationFactory's global configuration whenever one exists.
 */
package kd.bos.config.client.impl;

import java.util.Properties;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;

/**
 * 替换系统属性表: 表中没有的键再到全局配置(环境变量, 应用属性, 配置中心)中取。写入和删除也落到被替换的表上,
 * 先前取得系统属性表的一方(如 Spring 的环境)仍能看到此后设置的系统属性
 */
public class _Properties extends Properties {

	private static final long serialVersionUID = 1L;

	private final Properties replaced;

	public _Properties(Properties properties) {
		this.replaced = properties;
		putAll(properties);
	}

	@Override
	public String getProperty(String key) {
		// Properties.getProperty(key, default) calls this method, so the two-argument form falls
		// back too.
		String v = super.getProperty(key);
		if (v == null) {
			Configuration global = ConfigurationFactory.getGlobalConfiguration();
			if (global != null) {
				v = global.getProperty(key);
			}
		}
		return v;
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// The original table is written first; the returned previous value comes from this copy.
		replaced.put(key, value);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		replaced.remove(key);
		return super.remove(key);
	}
}
