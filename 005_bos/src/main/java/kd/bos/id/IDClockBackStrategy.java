package kd.bos.id;

/**
 * What a worker does when its stored time is ahead of the local clock.
 */
public enum IDClockBackStrategy {
	/**
	 * Drops the worker id and starts again with another one.
	 */
	abandon_then_restart,
	/**
	 * Overwrites the stored time with the local time and goes on.
	 */
	ignore_then_continue,
	/**
	 * Closes the worker, removes it from the service and throws.
	 */
	abandon_then_throw
}
