/*
 * Builds a stored row fluently; the column order is kept as inserted.
 */
package kd.bos.nosql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One stored row: column names with their values.
 */
public class Row {

	private final Map<String, Object> values;

	public Row() {
		this(new LinkedHashMap<>());
	}

	private Row(Map<String, Object> values) {
		this.values = values;
	}

	public static Row of(Map<String, Object> values) {
		// Copies the given map, so later changes to the caller's map do not reach the row.
		return new Row(new LinkedHashMap<>(values));
	}

	public Row add(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	/**
	 * Returns the live map, so changes made through it change the row.
	 */
	public Map<String, Object> getValues() {
		return values;
	}
}
