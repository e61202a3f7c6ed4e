/*
 * Reads a setting once from its own key and falls back to another ConfigurationItem when that key
 * is unset, caching whichever result it gets. Each public getter fills the shared value field on
 * first use through its private helper. The back item is consulted only on that first read, so
 * later changes to it are not seen.
 */
package kd.bos.algo.config;

import kd.bos.util.ConfigurationUtil;

/**
 * support back item
 * 
 *
 * @param <T>
 */
public class ImmutableBackableConfigurationItem<T> extends ConfigurationItem<T>{

	private final ConfigurationItem<T> backItem;
	
	/**
	 * Cached result shared by all getters. The helpers return primitives, so it is non-null after
	 * the first successful read.
	 */
	private Object value;
	
	public ImmutableBackableConfigurationItem(String key, ConfigurationItem<T> backItem, String description) {
		super(key, description);
		this.backItem = backItem;
	}
	
	public int getInt() {
		if (value == null) {
			value = getInt0();
		}
		return (Integer) value;
	}

	public long getLong() {
		if (value == null) {
			value = getLong0();
		}
		return (Long) value;
	}

	public String getString() {
		if (value == null) {
			value = getString0();
		}
		return (String) value;
	}

	public boolean getBoolean() {
		if (value == null) {
			value = getBoolean0();
		}
		return (Boolean) value;
	}
	
    private int getInt0() {
        Integer value = ConfigurationUtil.getInteger(key);
        return (value == null) ? backItem.getInt() : value;
    }

    private long getLong0() {
        Long value = ConfigurationUtil.getLong(key);
        return (value == null) ? backItem.getLong() : value;
    }

    private String getString0() {
        String value = ConfigurationUtil.getString(key);
        return (value == null) ? backItem.getString() : value;
    }

    private boolean getBoolean0() {
        Boolean value = ConfigurationUtil.getBoolean(key);
        return (value == null) ? backItem.getBoolean() : value;
    }
}
