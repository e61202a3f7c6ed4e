/*
 * Console form for querying thread pools. Its fields are compared as partial matches, and an empty
 * field matches everything.
 */
package kd.bos.eye.api.threadpool;

/**
 * The thread pool query of the console: parts of the node address, app name, pool name and
 * cluster (region) to match; an empty one matches all.
 */
public class ThreadPoolQueryForm {
    /**
     * Starts as "" and the setter turns null into "", so getIpPort never returns null. The other
     * fields can be null, which callers must treat as empty.
     */
    private String ipPort = "";
    private String appName;
    private String threadPoolName;
    private String region;

    public String getIpPort() {
        return ipPort;
    }

    public void setIpPort(String ipPort) {
        this.ipPort = ipPort == null ? "" : ipPort;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
