/*
 * A name and value pair set only through the constructor; the no-argument constructor leaves both
 * null.
 */
package kd.bos.monitor.thread.entity;

/**
 * One detail of a span: a tag's name and value.
 */
public class KeyValueEntity {
	private String key;
	private Object value;

	public KeyValueEntity() {
	}

	public KeyValueEntity(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
