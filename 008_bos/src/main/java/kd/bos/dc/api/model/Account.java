/*
 * Serializable data holder for a data center account: its ids, name, number, the data sync flag
 * and the database instances that serve it.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据中心账套: 账套 id、名称、所属租户 id 与数据库实例
 */
public class Account implements Serializable {

	/**
	 * A fixed value keeps serialized accounts readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = -3262574633436218446L;

	private String accountId;
	private String tenantId;
	private String accountName;
	private String accountNumber;
	private boolean dtsEnable;
	/**
	 * Final and created once; getDBInstanceList returns this live list, so callers add instances
	 * through it and there is no setter.
	 */
	private final List<DBInstance> dbInstanceList = new ArrayList<>();

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * 账套编码
	 */
	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	/**
	 * 账套是否启用数据同步(dts)
	 */
	public boolean isDtsEnable() {
		return dtsEnable;
	}

	public void setDtsEnable(boolean dtsEnable) {
		this.dtsEnable = dtsEnable;
	}

	public List<DBInstance> getDBInstanceList() {
		return dbInstanceList;
	}
}
