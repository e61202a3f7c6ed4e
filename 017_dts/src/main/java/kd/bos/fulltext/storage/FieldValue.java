/*
 * Immutable pair of a stored field name and its value, either of which may be null.
 */
package kd.bos.fulltext.storage;

/**
 * A stored field name with its value.
 */
public class FieldValue {

	private final String name;

	private final Object value;

	public FieldValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
