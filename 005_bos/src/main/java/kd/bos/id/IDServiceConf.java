/*
 * Carries the ID service's settings and derives from rootPath the ZooKeeper paths the service
 * works on. Each long-id worker leases a worker id, which is shown by an ephemeral node in the
 * worker list and remembered by a time node kept per id. Int sequences keep their value per tenant
 * and sequence name. Lock paths carry no rootPath while data paths begin with it, so no path
 * should get both. The fields are package-visible: IDServiceConf2ZK and the tests set them
 * directly, and everything else reads them through the getters.
 */
package kd.bos.id;

/**
 * Settings of the ID service and its ZooKeeper paths; filled by {@link IDServiceConf2ZK}. Lock paths
 * are relative (the lock adds the root and cluster), the other paths are full.
 */
public class IDServiceConf {

	String server;
	String lockProvider;
	/**
	 * The ZooKeeper root and cluster of the data paths, e.g. /cluster1.
	 */
	String rootPath;
	/**
	 * How many workers one service runs, each leasing its own worker id; 3 and 2 workers on a
	 * shared root lease ids 0 to 4.
	 */
	int groupWorkers;
	int logStatusInterval;
	int sessionTimeout;
	int sessionReconnectCount;
	IDClockBackStrategy clockBackStrategy;
	/**
	 * The upper bound on leased worker ids; IDServiceConf2ZK never sets it above
	 * IDGenner.MAX_WORKER_COUNT.
	 */
	int maxWorkerCount;
	int intIdMinValue;
	int batchGenIntSize;

	public String getServer() {
		return server;
	}

	public String getLockProvider() {
		return lockProvider;
	}

	public int getGroupWorkers() {
		return groupWorkers;
	}

	public int getLogStatusInterval() {
		return logStatusInterval;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public int getSessionReconnectCount() {
		return sessionReconnectCount;
	}

	public IDClockBackStrategy getClockBackStrategy() {
		return clockBackStrategy;
	}

	public int getMaxWorkerCount() {
		return maxWorkerCount;
	}

	public int getIntIdMinValue() {
		return intIdMinValue;
	}

	public int getBatchGenIntSize() {
		return batchGenIntSize;
	}

	public String getLongLockPath() {
		return "/id/long/lock";
	}

	/**
	 * Holds an ephemeral node per active worker id.
	 */
	public String getLongWorkerListPath() {
		return rootPath + "/id/long/workers";
	}

	/**
	 * Holds the last checked time of every worker id that was ever leased.
	 */
	public String getLongWorkerTimePath() {
		return rootPath + "/id/long/times";
	}

	/**
	 * With rootPath /cluster1 and worker 3 this gives /cluster1/id/long/times/3.
	 */
	public String getLongWorkerTimePath(int workerId) {
		return getLongWorkerTimePath() + "/" + workerId;
	}

	public String getIntLockPath(String tenantId, String sequenceName) {
		return "/id/int/lock/" + tenantId + "/" + sequenceName;
	}

	public String getIntValuePath(String tenantId, String sequenceName) {
		return rootPath + "/id/int/values/" + tenantId + "/" + sequenceName;
	}

	public String getStatus() {
		// Each setting starts on a new CRLF line indented four spaces, so the text reads below the
		// caller's own log message.
		return "\r\n    server=" + server + "\r\n    lockProvider=" + lockProvider + "\r\n    rootPath=" + rootPath
				+ "\r\n    groupWorkers=" + groupWorkers + "\r\n    sessionTimeout=" + sessionTimeout
				+ "\r\n    sessionReconnectCount=" + sessionReconnectCount + "\r\n    clockBackStrategy="
				+ clockBackStrategy + "\r\n    maxWorkerCount=" + maxWorkerCount + "\r\n    intIdMinValue="
				+ intIdMinValue + "\r\n    batchGenIntSize=" + batchGenIntSize;
	}
}
