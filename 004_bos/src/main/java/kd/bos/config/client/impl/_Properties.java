package kd.bos.config.client.impl;

import java.util.Properties;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;

/**
 * 替换系统属性表: 表中没有的键再到全局配置(环境变量, 应用属性, 配置中心)中取
 */
public class _Properties extends Properties {

	private static final long serialVersionUID = 1L;

	public _Properties(Properties properties) {
		putAll(properties);
	}

	@Override
	public String getProperty(String key) {
		String v = super.getProperty(key);
		if (v == null) {
			Configuration global = ConfigurationFactory.getGlobalConfiguration();
			if (global != null) {
				v = global.getProperty(key);
			}
		}
		return v;
	}
}
