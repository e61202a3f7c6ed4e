/*
 * A plain bean for one log cluster, filled through its setters either by LogDataSourceManager from
 * system properties or by JSON binding of monitor.log.datasources. LogEsConfig extends it for the
 * health checks.
 */
package kd.bos.eye.api.log.datasource;

/**
 * An Elasticsearch cluster that holds logs: its address, index (pattern) and account.
 */
public class LogDataSourceInfo {
    /**
     * The key that getDataSources matches a request's data source number against.
     */
    private String number;
    private String name;
    private String url;
    private String index;
    private String user;
    /**
     * Held decoded once LogDataSourceManager has run Encrypters.decode on it.
     */
    private String password;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getIndex() { return index; }
    public void setIndex(String index) { this.index = index; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
