/*
 * Mutable holder of a field name and the value to assign to it; both stay null until set.
 */
package kd.bos.dts.impl;

/**
 * One "field = value" item of an UPDATE statement's SET list.
 */
public class Pair {

	private String field;

	private Object value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
