/*
 * Immutable carrier for the five fields of a DTS configuration change: tenant, account, business
 * type, entity name and app id. Its package-private constructor is used by
 * DtsConfigChangeListener.fromKey, which fills it from the first five '#'-separated segments of a
 * change key, and toString feeds the notifier's log line.
 */
package kd.bos.dts.config.change;

public class DtsConfigChangeInfo {
	private final String tenantId;
	private final String accountId;
	private final String businessType;
	private final String entityName;
	private final String appid;

	DtsConfigChangeInfo(String tenantId, String accountId, String businessType, String entityName, String appid) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.businessType = businessType;
		this.entityName = entityName;
		this.appid = appid;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getBusinessType() {
		return businessType;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getAppid() {
		return appid;
	}

	@Override
	public String toString() {
		return "businessType=" + businessType + ", entityName=" + entityName + ", tenantId=" + tenantId
				+ ", accountId=" + accountId + ", appid=" + appid;
	}
}
