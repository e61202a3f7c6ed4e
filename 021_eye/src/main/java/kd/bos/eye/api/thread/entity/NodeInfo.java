/*
 * Describes one monitored node: its cluster and application names, instance id, addresses and
 * ports, node path, application ids, two registration flags and the moment the object was built.
 * The host-side address, host monitor port and display name each fall back to their base field
 * while unset. getMonitorUrl joins the resolved host address and port into a base URL that callers
 * extend with a request path.
 */
package kd.bos.eye.api.thread.entity;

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
    private long startTimestamp;
    private String startTime;
    /**
     * Both registration flags start as true and change only through their setters.
     */
    private boolean dubboRegister = true;
    private boolean mqConsumerRegister = true;
    private String[] appIds;
    private int armorPort;

    /**
     * Stamps the start time once, at construction. Neither start field has a setter, so both
     * reflect when this object was created. The text form uses the JVM default time zone as
     * year-month-day hour:minute:second.
     */
    public NodeInfo() {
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
        // Falls back to ip while no host address was set. hostIp and hostMonitorPort fall back
        // independently, so one can come from the host values and the other from the base values.
        return this.hostIp == null ? this.ip : this.hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostMonitorPort() {
        return this.hostMonitorPort == null ? this.monitorPort : this.hostMonitorPort;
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

    /**
     * Builds scheme, host address and monitor port with no trailing slash, so callers append a
     * path that starts with a slash. Example: with ip H, monitorPort 8090, no host overrides and
     * https false, the result is H:8090 behind the plain http scheme. If neither address nor port
     * was ever set, Java string concatenation yields null:null after the scheme.
     */
    public String getMonitorUrl(boolean https) {
        return ((https) ? "https://" : "http://") + this.getHostIp() + ":" + this.getHostMonitorPort();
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
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    /**
     * Stays 0 until set, since it is a primitive int.
     */
    public int getArmorPort() {
        return armorPort;
    }

    public void setArmorPort(int armorPort) {
        this.armorPort = armorPort;
    }
    public String getShowAppName() {
        // Shows appName while no display name was set.
        return this.showAppName == null ? this.appName : this.showAppName;

    }

    public void setShowAppName(String showAppName) {
        this.showAppName = showAppName;
    }
}
