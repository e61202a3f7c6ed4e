/*
 * Plain bean for the storage configuration page, carrying the request kind and the connection
 * fields in both directions.
 */
package kd.bos.eye.api.config.vo;

/**
 * 存储库配置页面的请求与应答: requestType 2 为修改, 其他为查看
 */
public class DbConfigInfo {

    /**
     * A primitive, so an omitted value reads as 0, which falls under viewing rather than
     * modifying.
     */
    private int requestType;
    /**
     * 库类型, DBType的值
     */
    private Integer dbType;
    private String ip;
    /**
     * Held as a string exactly as entered; nothing here checks that it is a number.
     */
    private String port;
    private String dbName;
    private String userName;
    /**
     * Travels with the rest of the request; this bean neither hides nor transforms it.
     */
    private String password;
    /**
     * 查看密码时的临时密钥(密文)
     */
    private String encryptKey;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public Integer getDbType() {
        return dbType;
    }

    public void setDbType(Integer dbType) {
        this.dbType = dbType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
