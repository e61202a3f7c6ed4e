/*
 * A plain bean of one node, filled through its setters; every field starts null and none is
 * checked.
 */
package kd.bos.eye.api.dts.vo;

/**
 * One node on the DTS page: where it runs, its apps, and whether (1) or not (0) it is the elected
 * master, with the apps it leads.
 */
public class DtsAppVO {
	/**
	 * All the node's apps as an array, while dtsRunAppids is one string.
	 */
	private String[] appIds;
	private String hostIp;
	/**
	 * Kept as text, like startTime, so no number or date parsing happens here.
	 */
	private String port;
	private String instanceId;
	/**
	 * An Integer, so besides 1 and 0 it may be null when unset.
	 */
	private Integer isMaster;
	private String dtsRunAppids;
	private String startTime;

	public String[] getAppIds() {
		return appIds;
	}

	public void setAppIds(String[] appIds) {
		this.appIds = appIds;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public Integer getIsMaster() {
		return isMaster;
	}

	public void setIsMaster(Integer isMaster) {
		this.isMaster = isMaster;
	}

	public String getDtsRunAppids() {
		return dtsRunAppids;
	}

	public void setDtsRunAppids(String dtsRunAppids) {
		this.dtsRunAppids = dtsRunAppids;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
