/*
 * An immutable pair fixed by the constructor; its only use shown is the text form.
 */
package kd.bos.monitor.testspeed;

/**
 * The time of one step of a speed test, e.g. getConnection 3 ms; shown as "name:ms".
 */
public class DetailSpeedItem {
	private final String name;
	private final long spend;

	public DetailSpeedItem(String name, long spend) {
		this.name = name;
		this.spend = spend;
	}

	@Override
	public String toString() {
		return name + ":" + spend;
	}
}
