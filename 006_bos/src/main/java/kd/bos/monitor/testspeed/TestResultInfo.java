/*
 * One result row for a speed test, filled by SpeedTestExecuter and read by the page. Name, url and
 * statusDes are copied from the test, and des starts as its description before getTestResult
 * replaces it.
 */
package kd.bos.monitor.testspeed;

public class TestResultInfo {
	private String name;
	/**
	 * Elapsed milliseconds: -1 until the test finishes, and 0 when the test threw.
	 */
	private long timestap;
	private String des;
	private String url;
	private int status;
	private String statusDes;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusDes() {
		return statusDes;
	}

	public void setStatusDes(String statusDes) {
		this.statusDes = statusDes;
	}

}
