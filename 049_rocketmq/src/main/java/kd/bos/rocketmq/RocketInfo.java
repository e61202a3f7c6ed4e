/*
 * Plain holder for the settings of one RocketMQ server key; RocketmqFactory fills it and, as the
 * tests show, returns the same instance for later calls with that key.
 */
package kd.bos.rocketmq;

/**
 * RocketMQ 服务器连接信息, 由 RocketmqFactory 从配置解析而来。
 */
public class RocketInfo {

    /** name server 地址 */
    private String host;
    private String username;
    private String password;
    private String vhost;
    /**
     * The tests expect DefaultCluster here when the server key has no clustername line.
     */
    private String clustername;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getClustername() {
        return clustername;
    }

    public void setClustername(String clustername) {
        this.clustername = clustername;
    }
}
