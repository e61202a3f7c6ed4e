package kd.bos.monitor.testspeed;

/**
 * One result row. timestap is elapsed milliseconds, -1 if unfinished, 0 if the test threw.
 */
public class TestResultInfo {
	private String name;
	private long timestap;
	private String des;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestap() {
		return timestap;
	}

	public void setTimestap(long timestap) {
		this.timestap = timestap;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

}
