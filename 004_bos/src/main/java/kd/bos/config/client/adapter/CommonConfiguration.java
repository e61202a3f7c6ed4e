/*
 * Adapts a ConfigService to a Configuration: lookups and keys go to the service, and the service's
 * changes are fired again as this configuration's own events.
 */
package kd.bos.config.client.adapter;

import java.util.Iterator;

import kd.bos.config.client.ConfigService;
import kd.bos.config.client.Configuration;

/**
 * 把配置服务当作配置使用
 */
public class CommonConfiguration extends Configuration {

	private final ConfigService configService;

	public CommonConfiguration(ConfigService configService) {
		this.configService = configService;
		// Registered at construction, so changes arrive from the start; the key and value are cast
		// to String.
		configService.addConfigurationChangeListener((key, value) -> fireConfigurationChanged((String) key, (String) value));
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return configService.getProperty(key, defaultValue);
	}

	@Override
	public Iterator<String> keys() {
		return configService.keys();
	}
}
