/*
 * Immutable value of one sharding task change: tenant, account, record name and time are set once
 * in the constructor and only read afterwards.
 */
package kd.bos.xdb.changetask;

/**
 * A change of a sharding task record, as told to every node.
 */
public class ShardChangeTaskInfo {

	private final String tenantId;
	private final String accountId;
	private final String recordName;
	private final long time;

	public ShardChangeTaskInfo(String tenantId, String accountId, String recordName, long time) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.recordName = recordName;
		this.time = time;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getRecordName() {
		return recordName;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		// Example: tenant t1, account a1, record r and time 5 give t1#a1#r@5; this form is only
		// for display, while parsing uses the newline form.
		return tenantId + '#' + accountId + '#' + recordName + '@' + time;
	}
}
