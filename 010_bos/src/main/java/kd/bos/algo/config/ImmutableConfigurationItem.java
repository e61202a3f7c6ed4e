/*
 * Caches a setting after its first read, passing the typed default to ConfigurationUtil along with
 * the key. Later calls return the cached object without another lookup.
 */
package kd.bos.algo.config;

import kd.bos.util.ConfigurationUtil;

public class ImmutableConfigurationItem<T> extends ConfigurationItem<T>{

	/**
	 * Shared by all four getters. It stays null until a lookup yields a non-null result, so a null
	 * result means the next call looks the key up again.
	 */
	Object value;
	
	T defaultValue;
	
	public ImmutableConfigurationItem(String key, T defaultValue, String description) {
		super(key, description);

		this.defaultValue = defaultValue;
	}
	
	public int getInt() {
		if (value == null) {
			value = ConfigurationUtil.getInteger(key, (Integer) defaultValue);
		}		
		
		return (Integer) value;
	}

	public long getLong() {
		if (value == null) {
			value = ConfigurationUtil.getLong(key, (Long) defaultValue);
		}		
		
		return (Long) value;
	}

	public String getString() {
		if (value == null) {
			value = ConfigurationUtil.getString(key, (String) defaultValue);
		}		
		
		return (String) value;
	}

	public boolean getBoolean() {
		if (value == null) {
			value = ConfigurationUtil.getBoolean(key, (Boolean) defaultValue);
		}		
		
		return (Boolean) value;
	}
	
	public String toString() {
		return String.format("[%s=%s,%s]", key, defaultValue, description);
	}
}
