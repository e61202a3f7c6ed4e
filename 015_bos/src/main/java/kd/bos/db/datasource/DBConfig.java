/*
 * Holds the settings of one data source; only the password can change, through setPassword.
 * DataSourceManager and DataSourceInfo compare configs by URL and user to decide whether pools are
 * shared. XDataSource builds a Druid pool from these fields and the properties.
 */
package kd.bos.db.datasource;

import java.util.Properties;

import kd.bos.db.DBType;

/**
 * 一个数据源的配置: 库类型、连接串、用户、读写属性与读负载权重。
 * 连接串与用户相同的配置共用一个连接池(sharingId)。
 */
public class DBConfig {

	private final String id;
	private final DBType dbType;
	private final String url;
	private final String user;
	/**
	 * Volatile, so a password set by one thread is seen by threads reading the config afterwards.
	 */
	private volatile String password;
	private final boolean readOnly;
	private final int loadFactor;
	private final String schema;
	private final Properties properties;

	/**
	 * @param schema     库名(MySQL 系的 use 对象)
	 * @param properties 连接池属性(Druid 属性名), 可为 null
	 */
	public DBConfig(String id, DBType dbType, String url, String user, String password, boolean readOnly,
			int loadFactor, String schema, Properties properties) {
		this.id = id;
		this.dbType = dbType;
		this.url = url;
		this.user = user;
		this.password = password;
		this.readOnly = readOnly;
		this.loadFactor = loadFactor;
		this.schema = schema;
		// A null properties becomes an empty Properties, so getMode and XDataSource never meet
		// null.
		this.properties = properties == null ? new Properties() : properties;
	}

	public String getId() {
		return id;
	}

	public DBType getDBType() {
		return dbType;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public int getLoadFactor() {
		return loadFactor;
	}

	public String getSchema() {
		return schema;
	}

	/**
	 * PostgreSQL 系的 search_path: 连接属性 currentSchema, 默认 public
	 */
	public String getMode() {
		return properties.getProperty("currentSchema", "public");
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * 同一连接池的标识: 连接串#用户
	 */
	public String getSharingId() {
		// URL U and user u give "U#u". DataSourceManager also joins these ids to key its read
		// balancers.
		return url + '#' + user;
	}

	/**
	 * 连接串与用户相同即可共用连接池(密码可另行变更)
	 */
	public boolean canSharing(DBConfig other) {
		// String.valueOf lets two null users match as "null". The URL of this config must be
		// non-null, and the password is not compared here.
		return other != null && url.equals(other.url) && String.valueOf(user).equals(String.valueOf(other.user));
	}

	/**
	 * 连接串相同即同一个库
	 */
	public boolean canSharingDB(DBConfig other) {
		return other != null && url.equals(other.url);
	}

	@Override
	public String toString() {
		// Gives for example id(T, rw, loadFactor=1, U#u), with T the DBType; the password never
		// appears.
		return id + '(' + dbType + (readOnly ? ", r" : ", rw") + ", loadFactor=" + loadFactor + ", " + getSharingId() + ')';
	}
}
