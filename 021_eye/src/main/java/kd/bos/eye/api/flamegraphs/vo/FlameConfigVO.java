/*
 * Plain holder of flame graph settings with a numeric id. Both limits are kept as strings, so
 * turning them into numbers is left to whoever reads them.
 */
package kd.bos.eye.api.flamegraphs.vo;

/**
 * Flame graph settings: the longest sampling time and the days results are kept.
 */
public class FlameConfigVO {

	private long id;
	/**
	 * Kept as text, not a number; an empty or non-numeric value passes through unchecked here.
	 */
	private String maxSampleTimeSeconds;
	private String maxStoreDays;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMaxSampleTimeSeconds() {
		return maxSampleTimeSeconds;
	}

	public void setMaxSampleTimeSeconds(String maxSampleTimeSeconds) {
		this.maxSampleTimeSeconds = maxSampleTimeSeconds;
	}

	public String getMaxStoreDays() {
		return maxStoreDays;
	}

	public void setMaxStoreDays(String maxStoreDays) {
		this.maxStoreDays = maxStoreDays;
	}
}
