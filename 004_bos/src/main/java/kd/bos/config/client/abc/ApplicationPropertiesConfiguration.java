/*
 * Reads application.properties through the context class loader with commons-configuration, and
 * stays empty when no such resource exists. It never fires change events.
 */
package kd.bos.config.client.abc;

import java.net.URL;
import java.util.Iterator;

import kd.bos.config.client.Configuration;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * 应用属性: 类路径上的 application.properties, 没有时为空
 */
public class ApplicationPropertiesConfiguration extends Configuration {

	private static final String FILE = "application.properties";

	private final PropertiesConfiguration properties;

	public ApplicationPropertiesConfiguration() {
		URL url = Thread.currentThread().getContextClassLoader().getResource(FILE);
		try {
			// When the resource is missing, an empty PropertiesConfiguration is used, so lookups
			// return their defaults instead of failing.
			properties = url == null ? new PropertiesConfiguration() : new PropertiesConfiguration(url);
		} catch (ConfigurationException e) {
			throw new IllegalStateException("Can't read " + url, e);
		}
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// The default is returned only when the key is absent.
		return properties.containsKey(key) ? properties.getString(key) : defaultValue;
	}

	@Override
	public Iterator<String> keys() {
		return properties.getKeys();
	}
}
