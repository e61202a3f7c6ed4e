/*
 * Looks the key up on every call and, when ConfigurationUtil returns null, delegates to the back
 * item, so a chain of items tries each key in turn until one is set. Nothing is cached, so both
 * this key and the back item's source are read fresh each time.
 */
package kd.bos.algo.config;

import kd.bos.util.ConfigurationUtil;

/**
 * support back item
 * 
 *
 * @param <T>
 */
public class MutableBackableConfigurationItem<T> extends ConfigurationItem<T>{

	private final ConfigurationItem<T> backItem;
	
	public MutableBackableConfigurationItem(String key, ConfigurationItem<T> backItem, String description) {
		super(key, description);
		this.backItem = backItem;
	}
	
	public int getInt() {
		Integer value = ConfigurationUtil.getInteger(key);
		return (value == null) ? backItem.getInt() : value;
	}

	public long getLong() {
		Long value = ConfigurationUtil.getLong(key);
		return (value == null) ? backItem.getLong() : value;
	}

	public String getString() {
		String value = ConfigurationUtil.getString(key);
		return (value == null) ? backItem.getString() : value;
	}

	public boolean getBoolean() {
		Boolean value = ConfigurationUtil.getBoolean(key);
		return (value == null) ? backItem.getBoolean() : value;
	}
}
