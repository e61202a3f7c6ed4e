/*
 * Plain holder shared by the handlers and executors. The request-body classes extend it, so one
 * JSON body carries both the address and the action's own fields.
 */
package kd.bos.eye.api.dbmonitor.commons;

/**
 * A monitored database: address (ip:port, the node name in ZooKeeper), type (MySQL, PostgreSQL,
 * Oracle: the extension names of the executors), login, JDBC driver and the account it serves.
 */
public class MonitorDB {
    private String address;
    private String type;
    private String user;
    /**
     * psd is the password handed to DriverManager; the list reply clears it before sending.
     */
    private String psd;
    /**
     * Left null for entries built from the data sources, in which case no driver class is loaded
     * before connecting.
     */
    private String jdbcDriver;
    /**
     * Filled from the data-source instance name; withLogin does not overwrite it.
     */
    private String dbName;
    /**
     * The account of the first instance found at this address.
     */
    private String accountId;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPsd() {
        return psd;
    }

    public void setPsd(String psd) {
        this.psd = psd;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

}
