/*
 * Carries one pool's settings and live counters between a node and the console.
 * ThreadPoolStrategyImpl fills every field when it lists pools. When it applies a change it reads
 * only poolName, maxSize, overflowSize and queueSize; the other fields are snapshot values with no
 * effect if sent back.
 */
package kd.bos.unifiedthreadpool.helper.vo;

/**
 * One thread pool of a node as the console shows and changes it: maxSize threads run the tasks,
 * up to queueSize tasks wait, and when the queue is full up to overflowSize more threads are started.
 * ipPort is the node's address as the node registry has it, cloudId its cluster.
 */
public class ThreadPoolInfo {

	private String poolName;
	private String cloudId;
	private String appName;
	private String instanceId;
	private String ipPort;
	/**
	 * Core thread count; setThreadPool accepts 1 up to THREAD_MAX_THRESHOLD.
	 */
	private int maxSize;
	/**
	 * Threads allowed above maxSize, so the executor's maximum is their sum; for example, 8 and 2
	 * give a maximum of 10.
	 */
	private int overflowSize;
	/**
	 * Capacity of the waiting queue. At 0 no task waits: work goes straight to an overflow thread
	 * or is rejected.
	 */
	private int queueSize;
	private int activeCount;
	private int poolSize;
	/**
	 * Tasks waiting when the snapshot was taken. Right after queueSize is lowered this can exceed
	 * it, because tasks already queued stay.
	 */
	private int queueLength;
	private long completedTaskCount;
	/**
	 * Tasks refused by the pool's rejection handler since the pool was created.
	 */
	private long rejectedCount;

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getIpPort() {
		return ipPort;
	}

	public void setIpPort(String ipPort) {
		this.ipPort = ipPort;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getOverflowSize() {
		return overflowSize;
	}

	public void setOverflowSize(int overflowSize) {
		this.overflowSize = overflowSize;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public void setActiveCount(int activeCount) {
		this.activeCount = activeCount;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public int getQueueLength() {
		return queueLength;
	}

	public void setQueueLength(int queueLength) {
		this.queueLength = queueLength;
	}

	public long getCompletedTaskCount() {
		return completedTaskCount;
	}

	public void setCompletedTaskCount(long completedTaskCount) {
		this.completedTaskCount = completedTaskCount;
	}

	public long getRejectedCount() {
		return rejectedCount;
	}

	public void setRejectedCount(long rejectedCount) {
		this.rejectedCount = rejectedCount;
	}
}
