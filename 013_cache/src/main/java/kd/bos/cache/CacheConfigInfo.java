/*
 * Holds the settings passed to the factory when a local memory cache type is created or replaced:
 * a timeout in seconds, memory and item size limits, and a time-to-live flag.
 */
package kd.bos.cache;

public class CacheConfigInfo {
    /**
     * seconds
     */
    private int timeout;
    private int maxMemSize;
    private int maxItemSize;
    
    /**
     * Boolean.getBoolean yields true only when the system property cache.local.default.timetolive
     * equals "true", ignoring case; an unset property or any other value gives false.
     */
    private boolean timeToLive = Boolean.getBoolean("cache.local.default.timetolive");

    /**
     * seconds
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * seconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    /**
     * 已弃用
     */
    @Deprecated
    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

	public boolean isTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(boolean timeToLive) {
		this.timeToLive = timeToLive;
	}

	
}
