/*
 * Immutable record of the tenant, the account and the time at which an in-flight transaction
 * entered COMMITTING or ROLLBACKING. BaseTcState keeps these records in maps keyed by xid.
 */
package kd.bos.kdtx.server.state;

import java.util.Date;

/**
 * The account of an in-flight transaction and when it began its current status.
 */
public class AccountInfo {

    private final String tenantId;
    private final String accountId;
    private final Date created;

    public AccountInfo(String tenantId, String accountId, Date created) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.created = created;
    }

    public String getTenantId() { return tenantId; }
    public String getAccountId() { return accountId; }
    public Date getCreated() { return created; }
}
