/*
 * A string-keyed bag that a caller fills before a formatting pass and the formatter reads back.
 * One HashMap backs both getters, so setting a key again overwrites the earlier value, and a key
 * that was never set reads as null.
 */
package kd.bos.ksql;

import java.util.HashMap;
import java.util.Map;

/**
 * Values handed between the caller and one formatting pass (route key, real column names, XIN items). getProperty and getContextProperty read the same map.
 */
public class FormaterContext {
	private final Map<String, Object> properties = new HashMap<>();

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public Object getContextProperty(String key) {
		return getProperty(key);
	}
}
