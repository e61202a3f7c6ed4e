/*
 * Holds one monitored node's registration data, which AppInfoApiHandler decodes from ZooKeeper
 * JSON and returns to the registry page. Besides plain accessors it supplies fallbacks: host IP
 * and host monitor port default to the node's own IP and monitor port, and the display name
 * defaults to appName.
 */
package kd.bos.eye.api.appinfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EyeNodeInfo {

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
    private long startTimestamp;
    private String startTime;
    /**
     * Both registration flags start as true until a setter changes them.
     */
    private boolean dubboRegister = true;
    private boolean mqConsumerRegister = true;
    private String[] appIds;
    private int armorPort;

    /**
     * The accessors are named isWebNode/setWebNode and isGateWay/setGateWay, so under JavaBeans
     * naming these properties appear as webNode and gateWay.
     */
    private boolean isWebNode;
    private boolean isGateWay;

    public boolean isGateWay() {
        return isGateWay;
    }

    public void setGateWay(boolean gateWay) {
        isGateWay = gateWay;
    }

    /**
     * Records the creation time: startTimestamp has no setter, and startTime is the same instant
     * formatted as yyyy-MM-dd HH:mm:ss in the default time zone.
     */
    public EyeNodeInfo() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startTimestamp = System.currentTimeMillis();
        startTime = format.format(new Date(startTimestamp));
    }

    public boolean isWebNode() {
        return isWebNode;
    }

    public void setWebNode(boolean webNode) {
        isWebNode = webNode;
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
        // A null hostIp falls back to ip, so a node without a separate host address reports its
        // own.
        return hostIp == null ? ip : hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostMonitorPort() {
        // A null hostMonitorPort falls back to monitorPort, in the same way as getHostIp.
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
        // Builds the URL from the scheme chosen by the flag, then the host IP and host monitor
        // port with their fallbacks, joined by a colon.
        return (https ? "https://" : "http://") + getHostIp() + ":" + getHostMonitorPort();
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    /**
     * Used as the secondary sort key when AppInfoApiHandler lists nodes.
     */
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
        // Falls back to appName when no display name is set; AppInfoApiHandler copies this result
        // into appName before sorting.
        return showAppName == null ? appName : showAppName;
    }

    public void setShowAppName(String showAppName) {
        this.showAppName = showAppName;
    }
}
