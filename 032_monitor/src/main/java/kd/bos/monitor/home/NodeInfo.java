/*
 * Holds what is known about one running node: its cluster, application names, addresses, ports,
 * registration flags and the moment the object was created. Every field except the start time has
 * a setter, so the object is filled in after construction. Three getters fall back to a simpler
 * field when their own field is unset: host ip falls back to ip, host monitor port to monitor
 * port, and display name to app name. Because of those fallbacks, getMonitorUrl can build an
 * address when only ip and monitorPort are set.
 */
package kd.bos.monitor.home;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NodeInfo {
	private String clusterName;
	private String appName;
	private String showAppName;
	private String configAppName;
	private String instanceId;
	private String ip;
	private String monitorPort;
	private String hostIp;
	private String hostMonitorPort;
	private String webPort;
	private String mservicePort;
	private String hostName;
	private String nodePath;
	/**
	 * Set once in the constructor and never changed, since it has no setter.
	 */
	private long startTimestamp;
	/**
	 * Text form of startTimestamp, fixed at construction.
	 */
	private String startTime;
	/**
	 * Starts as true and stays true unless a caller clears it.
	 */
	private boolean dubboRegister = true;
	private boolean mqConsumerRegister = true;
	private String[] appIds;
	private int armorPort;
	private boolean isWebNode;

	public NodeInfo() {
		// The pattern yields text such as "2020-01-31 13:05:09" in the JVM's default time zone,
		// and the format object is used only here.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.startTimestamp = System.currentTimeMillis();
		this.startTime = sdf.format(new Date(this.startTimestamp));
	}
	public String getClusterName() {
		return clusterName;
	}
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getConfigAppName() {
		return configAppName;
	}
	public void setConfigAppName(String configAppName) {
		this.configAppName = configAppName;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getMonitorPort() {
		return monitorPort;
	}
	public void setMonitorPort(String monitorPort) {
		this.monitorPort = monitorPort;
	}
	public String getHostIp() {
		// Only null counts as unset, so an empty hostIp is returned as it is.
		return hostIp==null?this.ip:hostIp;
	}
	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}
	public String getHostMonitorPort() {
		// Same fallback rule as getHostIp, applied to the port.
		return hostMonitorPort==null?this.monitorPort:hostMonitorPort;
	}
	public void setHostMonitorPort(String hostMonitorPort) {
		this.hostMonitorPort = hostMonitorPort;
	}
	public String getWebPort() {
		return webPort;
	}
	public void setWebPort(String webPort) {
		this.webPort = webPort;
	}
	public String getMservicePort() {
		return mservicePort;
	}
	public void setMservicePort(String mservicePort) {
		this.mservicePort = mservicePort;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getMonitorUrl(boolean https) {
		return (https?"https://":"http://")+this.getHostIp()+":"+this.getHostMonitorPort();
	}
	public String getNodePath() {
		return nodePath;
	}
	public void setNodePath(String nodePath) {
		this.nodePath = nodePath;
	}
	public long getStartTimestamp() {
		return startTimestamp;
	}
	public String getStartTime() {
		return startTime;
	}
	public boolean isDubboRegister() {
		return dubboRegister;
	}
	public void setDubboRegister(boolean dubboRegister) {
		this.dubboRegister = dubboRegister;
	}
	public boolean isMqConsumerRegister() {
		return mqConsumerRegister;
	}
	public void setMqConsumerRegister(boolean mqConsumerRegister) {
		this.mqConsumerRegister = mqConsumerRegister;
	}
	public String[] getAppIds() {
		// Returns the stored array reference, so a caller and this object share one array.
		return appIds;
	}
	public void setAppIds(String[] appIds) {
		this.appIds = appIds;
	}
	public int getArmorPort() {
		return armorPort;
	}

	public void setArmorPort(int armorPort) {
		this.armorPort = armorPort;
	}

	public String getShowAppName() {
		// A null showAppName makes the display name equal appName.
		return showAppName==null?this.appName:showAppName;
	}

	public void setShowAppName(String showAppName) {
		this.showAppName = showAppName;
	}

	public boolean isWebNode() {
		return isWebNode;
	}
	public void setWebNode(boolean isWebNode) {
		this.isWebNode = isWebNode;
	}


}
