/*
 * Looks the key up on every call and falls back to a default Supplier only when ConfigurationUtil
 * returns null, so configuration changes show on the next read.
 */
package kd.bos.algo.config;

import java.util.function.Supplier;

import kd.bos.util.ConfigurationUtil;

public class MutableConfigurationItem<T> extends ConfigurationItem<T>{

	/**
	 * Called on each miss. The fixed-value constructor wraps its default in a constant lambda,
	 * while the Supplier constructor lets defaults be computed from other items at read time.
	 */
	private final Supplier<T> defaultValueSupplier;
	
	public MutableConfigurationItem(String key, T defaultValue, String description) {
		super(key, description);
		this.defaultValueSupplier = ()->defaultValue;
	}

    public MutableConfigurationItem(String key, Supplier<T> defaultValueSupplier, String description) {
        super(key, description);
        this.defaultValueSupplier = defaultValueSupplier;
    }
	
	public int getInt() {
		Integer value = ConfigurationUtil.getInteger(key);
		return (value == null) ? (Integer)defaultValueSupplier.get() : value;
	}

	public long getLong() {
		Long value = ConfigurationUtil.getLong(key);
		return (value == null) ? (Long)defaultValueSupplier.get() : value;
	}

	public String getString() {
		String value = ConfigurationUtil.getString(key);
		return (value == null) ? (String)defaultValueSupplier.get() : value;
	}

	public boolean getBoolean() {
		Boolean value = ConfigurationUtil.getBoolean(key);
		return (value == null) ? (Boolean)defaultValueSupplier.get() : value;
	}
}
