/*
 * Holds an account id and a tenant id. key() returns only the account id, and CInfo overrides it
 * with a wider key.
 */
package kd.bos.dts.consume;

public class CAccountInfo {
	private String accountid;
	private String tenantid;

	public CAccountInfo(String accountid, String tenantid) {
		this.accountid = accountid;
		this.tenantid = tenantid;
	}

	public String getAccountid() {
		return accountid;
	}

	public String getTenantid() {
		return tenantid;
	}
	
	public String key() {
		return accountid;
	}
}
