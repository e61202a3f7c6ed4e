/*
 * Base type for typed settings: it holds a lookup key and a description, and leaves each typed
 * getter to subclasses, which decide caching and defaults.
 */
package kd.bos.algo.config;

public abstract class ConfigurationItem<T> {
	protected String key;
	protected String description;

	public ConfigurationItem(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public abstract int getInt();

	public abstract long getLong();

	public abstract String getString();

	public abstract boolean getBoolean();

	public String getKey() {
		return key;
	}
}
