/*
 * Carries the monitor database's connection settings as a plain bean, with data2map exposing them
 * as a map keyed by field name.
 */
package kd.bos.government.metadata.db;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBType;
import kd.bos.govern.GovernPoJo;

/**
 * 监控存储库配置, 以JSON存于zk(或MC)的 /runtime/monitor/config/dbConfig
 */
public class DBConfig extends GovernPoJo {

	private String ip;
	private int port;
	private String dbName;
	/**
	 * 库类型, DBType的值, 如 PostgreSQL 为 5
	 */
	private Integer dbType;
	private String userName;
	private String password;
	private boolean isModify;

	public DBConfig() {
	}

	/**
	 * All-arguments constructor; isModify stays false.
	 */
	public DBConfig(Integer dbType, String ip, int port, String dbName, String userName, String password) {
		this.dbType = dbType;
		this.ip = ip;
		this.port = port;
		this.dbName = dbName;
		this.userName = userName;
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public Integer getDbType() {
		return dbType;
	}

	public void setDbType(Integer dbType) {
		this.dbType = dbType;
	}

	/**
	 * Scans DBType for the entry whose number equals dbType and gives null when dbType is null or
	 * matches none.
	 */
	public DBType getEnumDbType() {
		for (DBType t : DBType.values()) {
			// The Integer is unboxed for the comparison; the null check keeps that from throwing.
			if (dbType != null && t.getValue() == dbType) {
				return t;
			}
		}
		return null;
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

	public boolean getIsModify() {
		return isModify;
	}

	public void setIsModify(boolean isModify) {
		this.isModify = isModify;
	}

	@Override
	public Map<String, Object> data2map() {
		Map<String, Object> map = new HashMap<>(8);
		map.put("ip", ip);
		map.put("port", port);
		map.put("dbName", dbName);
		map.put("dbType", dbType);
		map.put("userName", userName);
		map.put("password", password);
		map.put("isModify", isModify);
		return map;
	}
}
