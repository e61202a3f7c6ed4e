/*
 * getValueOf matches the constant name case-insensitively, unlike valueOf, and answers null for an
 * unknown name instead of throwing.
 */
package kd.bos.eye.api.flamegraphs;

/**
 * State of a flame graph task.
 */
public enum Status {
	READY, RUNNING, OK, ERROR;

	/**
	 * The status of the given name, null for an unknown one.
	 */
	public static Status getValueOf(String name) {
		for (Status status : values()) {
			if (status.name().equalsIgnoreCase(name)) {
				return status;
			}
		}
		return null;
	}
}
