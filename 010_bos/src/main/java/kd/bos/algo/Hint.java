/*
 * Keeps free-form named values beside a subclass's typed fields. The values live in a HashMap, so
 * putting a key again replaces the earlier value.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * Base of the operation hints: named values beside the typed fields of a subclass.
 */
@SdkPublic
public class Hint implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> values = new HashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object v = values.get(key);
		// A missing or null value gives the default, and a Boolean is used as it is. Anything else
		// is parsed from its text, so "TRUE" gives true, while "yes" or 1 gives false.
		return v == null ? defaultValue : (v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString()));
	}
}
