/*
 * Base for configuration sources: subclasses supply lookup and keys, and call
 * fireConfigurationChanged to notify every registered listener in registration order.
 */
package kd.bos.config.client;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ConfigurationChangeListener;

/**
 * 配置: 按键取值, 值变化时通知监听者
 */
public abstract class Configuration {

	/**
	 * Copy-on-write so listeners can be added or cleared while a notification loop iterates.
	 */
	private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

	public abstract String getProperty(String key, String defaultValue);

	public abstract Iterator<String> keys();

	public String getProperty(String key) {
		return getProperty(key, null);
	}

	public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
		listeners.add(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Listeners run on the caller's thread, and one that throws stops the rest from hearing the
	 * change.
	 */
	protected void fireConfigurationChanged(String key, String value) {
		for (ConfigurationChangeListener listener : listeners) {
			listener.onChange(key, value);
		}
	}
}
