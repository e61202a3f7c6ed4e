package kd.bos.orm.query;

import java.io.Serializable;

/**
 * Stand-in (stubs/) for the platform's entity query filter: one condition, property, compare
 * operator ("=", "in", ">=", ...) and value.
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value;
	}
}
