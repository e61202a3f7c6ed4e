/*
 * A plain bean of an account's id, name and tenant, set through its setters and read through its
 * getters; no field is checked or defaulted.
 */
package kd.bos.eye.api.dts.vo;

/**
 * An account with DTS enabled, as listed on the DTS page.
 */
public class DtsAccountVO {
	private String accountId;
	private String accountName;
	private String tenantId;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
