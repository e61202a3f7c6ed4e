/*
 * Looks a key up in each layer in turn and returns the first non-null value, and its keys are the
 * union of all layers' keys. A change in any layer is resolved against all layers before it goes
 * to the setter and then to this object's listeners.
 */
package kd.bos.config.client.abc;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.config.client.Configuration;
import kd.bos.util.ConfigurationChangeListener;

/**
 * 按顺序叠加的配置: 取值时靠前的优先; 任一层的变化交给 setter 并通知监听者
 */
public class ABCConfiguration extends Configuration {

	private final Configuration[] configurations;

	public ABCConfiguration(Configuration[] configurations, ConfigurationChangeListener setter) {
		this.configurations = configurations;
		for (Configuration c : configurations) {
			c.addConfigurationChangeListener((key, value) -> {
				// 以叠加后的有效值为准, 靠前的优先
				String effective = getProperty((String) key, null);
				setter.onChange(key, effective);
				fireConfigurationChanged((String) key, effective);
			});
		}
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		for (Configuration c : configurations) {
			String v = c.getProperty(key, null);
			if (v != null) {
				return v;
			}
		}
		return defaultValue;
	}

	@Override
	public Iterator<String> keys() {
		// LinkedHashSet drops duplicate keys while keeping the order in which the layers first
		// list them.
		Set<String> keys = new LinkedHashSet<>();
		for (Configuration c : configurations) {
			c.keys().forEachRemaining(keys::add);
		}
		return keys.iterator();
	}
}
