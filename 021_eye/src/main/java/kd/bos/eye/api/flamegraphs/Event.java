/*
 * Maps the names the profiler accepts for its event option to constants; getValueOf matches
 * case-insensitively, so "CPU" and "cpu" both give CPU, and null matches nothing.
 */
package kd.bos.eye.api.flamegraphs;

/**
 * Profiling events of async-profiler; toString() is the event name of its command.
 */
public enum Event {
	CPU("cpu"), ALLOC("alloc"), LOCK("lock"), WALL("wall"), ITIMER("itimer");

	private final String value;

	Event(String value) {
		this.value = value;
	}

	/**
	 * The event of the given name, null for an unknown one.
	 */
	public static Event getValueOf(String value) {
		for (Event event : values()) {
			if (event.value.equalsIgnoreCase(value)) {
				return event;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return value;
	}
}
