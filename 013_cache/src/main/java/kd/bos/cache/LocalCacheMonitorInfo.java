/*
 * Plain mutable bean with no logic: one row of monitor output for a local cache.
 */
package kd.bos.cache;

/**
 * One local cache (region and type) as the monitor lists it.
 */
public class LocalCacheMonitorInfo {
	private String region;
	private String type;
	private int counts;
	/**
	 * Key and value sizes are stored exactly as whoever fills the bean supplies them; nothing here
	 * computes them or fixes their unit.
	 */
	private long keysize;
	private long valuesize;

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCounts() {
		return counts;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

	public long getKeysize() {
		return keysize;
	}

	public void setKeysize(long keysize) {
		this.keysize = keysize;
	}

	public long getValuesize() {
		return valuesize;
	}

	public void setValuesize(long valuesize) {
		this.valuesize = valuesize;
	}
}
