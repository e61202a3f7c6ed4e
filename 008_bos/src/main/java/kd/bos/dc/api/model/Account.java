package kd.bos.dc.api.model;

import java.io.Serializable;

/**
 * 数据中心账套: 账套 id 与所属租户 id
 */
public class Account implements Serializable {

	private static final long serialVersionUID = -3262574633436218446L;

	private String accountId;
	private String tenantId;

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
}
