/*
 * Describes one running node as published in the monitor registry: cluster and app names,
 * addresses and ports, and the apps it hosts. It also records whether the node's RPC and MQ
 * consumers are registered. ServiceInfoManger builds instances from the JSON stored in ZooKeeper.
 * The host-side getters fall back to the node's own ip and monitor port when no separate host
 * values are set. The start time is captured at construction and has no setters.
 */
package kd.bos.mservice.monitor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceInfo {


    private String clusterName;
    private String appName;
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
     * Milliseconds since the epoch when this object was created; startTime is the same instant
     * formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
     */
    private long startTimestamp;
    private String startTime;

    /**
     * Both registration flags start true and change only through their setters.
     */
    private boolean dubboRegister = true;

    private boolean mqConsumerRegister = true;

    //该节点发布集合
    private String[] appIds;


  private boolean  isWebNode ;

    public ServiceInfo() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startTimestamp = System.currentTimeMillis();
        startTime = format.format(new Date(startTimestamp));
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
        // Falls back to ip when hostIp is null; getHostMonitorPort does the same with monitorPort.
        return hostIp == null ? ip : hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostMonitorPort() {
        return hostMonitorPort == null ? monitorPort : hostMonitorPort;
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
        return (https ? "https://" : "http://") + getHostIp() + ":" + getHostMonitorPort();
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
        // Returns the stored array itself, so the caller's changes are seen by this object.
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public boolean isWebNode() {
        return isWebNode;
    }

    public void setWebNode(boolean webNode) {
        isWebNode = webNode;
    }
}
