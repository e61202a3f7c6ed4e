/*
 * Extends TxInfo with a retry statistics id and separate commit and rollback retry counts. These
 * sit beside the inherited transaction fields, and the class declares its own serialVersionUID,
 * independent of the parent's.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

public class TxInfoExtra extends TxInfo implements Serializable {

    private static final long serialVersionUID = -5336259700770480350L;

    private long retryStatId;

    /**
     * Both counters default to 0; this class only stores them.
     */
    private int commitRetryCount;

    private int rollbackRetryCount;

    public long getRetryStatId() {
        return retryStatId;
    }

    public void setRetryStatId(long retryStatId) {
        this.retryStatId = retryStatId;
    }

    public int getCommitRetryCount() {
        return commitRetryCount;
    }

    public void setCommitRetryCount(int commitRetryCount) {
        this.commitRetryCount = commitRetryCount;
    }

    public int getRollbackRetryCount() {
        return rollbackRetryCount;
    }

    public void setRollbackRetryCount(int rollbackRetryCount) {
        this.rollbackRetryCount = rollbackRetryCount;
    }

}
