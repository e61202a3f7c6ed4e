/*
 * Serializable connection settings for one database of an account: route key, type code, host and
 * port or a cluster address, database name, credentials, a read-only flag and a read load weight.
 * Only getters and setters, with nothing validated or derived here.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;

/**
 * 账套的一个数据库实例: 路由、库类型编码、地址(或集群地址)、库名、用户与密码、只读与读负载权重
 */
public class DBInstance implements Serializable {

	/**
	 * A fixed value keeps serialized instances readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 5466403232893167021L;

	private String routeKey;
	private String dbtype;
	private String dbip;
	/**
	 * Kept as text as it comes in; nothing here parses or checks it.
	 */
	private String dbport;
	private String dbInsatnce;
	private String dbuser;
	private String dbpassword;
	/**
	 * Set independently of clusterDbUrl; nothing here checks that a cluster instance has an
	 * address.
	 */
	private boolean cluster;
	private String clusterDbUrl;
	private boolean readOnly;
	/**
	 * Defaults to 1 when never set; the setter accepts any int, including 0 or negative values.
	 */
	private int loadFactor = 1;

	public String getRouteKey() {
		return routeKey;
	}

	public void setRouteKey(String routeKey) {
		this.routeKey = routeKey;
	}

	/**
	 * 库类型编码, 如 "1" PostgreSQL、"2" MySQL
	 */
	public String getDbtype() {
		return dbtype;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	public String getDbip() {
		return dbip;
	}

	public void setDbip(String dbip) {
		this.dbip = dbip;
	}

	public String getDbport() {
		return dbport;
	}

	public void setDbport(String dbport) {
		this.dbport = dbport;
	}

	/**
	 * 库名
	 */
	public String getDBInsatnce() {
		return dbInsatnce;
	}

	public void setDBInsatnce(String dbInsatnce) {
		this.dbInsatnce = dbInsatnce;
	}

	public String getDbuser() {
		return dbuser;
	}

	public void setDbuser(String dbuser) {
		this.dbuser = dbuser;
	}

	public String getDbpassword() {
		return dbpassword;
	}

	public void setDbpassword(String dbpassword) {
		this.dbpassword = dbpassword;
	}

	public boolean isCluster() {
		return cluster;
	}

	public void setCluster(boolean cluster) {
		this.cluster = cluster;
	}

	/**
	 * 集群地址 host:port[,host:port]
	 */
	public String getClusterDbUrl() {
		return clusterDbUrl;
	}

	public void setClusterDbUrl(String clusterDbUrl) {
		this.clusterDbUrl = clusterDbUrl;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getLoadFactor() {
		return loadFactor;
	}

	public void setLoadFactor(int loadFactor) {
		this.loadFactor = loadFactor;
	}
}
