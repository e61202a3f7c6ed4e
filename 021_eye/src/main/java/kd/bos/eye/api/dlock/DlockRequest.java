/*
 * POST body for the distributed-lock endpoint: the account to act on and, optionally, a lock path
 * to force-unlock or clear. With both paths null, the request only lists locks.
 */
package kd.bos.eye.api.dlock;

import kd.bos.eye.util.ApiRequest;

public class DlockRequest extends ApiRequest {

    private String accountId;

    /**
     * Compared for equality with the account's lock paths; it takes precedence over clearPath when
     * both name the same path.
     */
    private String unLockPath;

    private String clearPath;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUnLockPath() {
        return unLockPath;
    }

    public void setUnLockPath(String unLockPath) {
        this.unLockPath = unLockPath;
    }

    public String getClearPath() {
        return clearPath;
    }

    public void setClearPath(String clearPath) {
        this.clearPath = clearPath;
    }
}
