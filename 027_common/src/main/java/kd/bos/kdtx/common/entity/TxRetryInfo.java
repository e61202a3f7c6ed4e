/*
 * Carries one transaction's retry state as a plain serializable bean: identifiers, several status
 * codes, creation time, scene and type data, and four retry counters. Every accessor only reads or
 * writes its own field with no checks, so callers decide the ranges and keep the values consistent
 * with each other.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

public class TxRetryInfo implements Serializable {
    /**
     * A fixed id keeps serialized copies readable after compatible changes to the class; change it
     * only when older serialized forms must be rejected.
     */
    private static final long serialVersionUID = -3478759262164012821L;
    private String xid;
    /**
     * The int fields start at 0 when not set, so an unset status cannot be told apart from an
     * explicit 0.
     */
    private int status;
    private int secondStatus;
    /**
     * Held by reference: the getter and setter pass the same Date object through, so changing that
     * Date elsewhere also changes what this object reports.
     */
    private Date txCreatedTime;
    private long txSceneId;
    /**
     * Commit and rollback retries are counted separately under the task and man prefixes, giving
     * four independent counters; nothing here increments them, so callers must write the new value
     * themselves.
     */
    private int taskCommitRetryCount;
    private int taskRollbackRetryCount;
    private int manCommitRetryCount;
    private int manRollbackRetryCount;
    private String txDesc;
    private int txType;

    private String mode;
    /**
     * Null until set, like the other String fields; no code here ties it to xid.
     */
    private String parentXid;
    private int secondBranchSeq;
    private int compensateStatus;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getTxCreatedTime() {
        return txCreatedTime;
    }

    public void setTxCreatedTime(Date txCreatedTime) {
        this.txCreatedTime = txCreatedTime;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId) {
        this.txSceneId = txSceneId;
    }

    public int getTaskCommitRetryCount() {
        return taskCommitRetryCount;
    }

    public void setTaskCommitRetryCount(int taskCommitRetryCount) {
        this.taskCommitRetryCount = taskCommitRetryCount;
    }

    public int getTaskRollbackRetryCount() {
        return taskRollbackRetryCount;
    }

    public void setTaskRollbackRetryCount(int taskRollbackRetryCount) {
        this.taskRollbackRetryCount = taskRollbackRetryCount;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public int getManCommitRetryCount() {
        return manCommitRetryCount;
    }

    public void setManCommitRetryCount(int manCommitRetryCount) {
        this.manCommitRetryCount = manCommitRetryCount;
    }

    public int getManRollbackRetryCount() {
        return manRollbackRetryCount;
    }

    public void setManRollbackRetryCount(int manRollbackRetryCount) {
        this.manRollbackRetryCount = manRollbackRetryCount;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getParentXid() {
        return parentXid;
    }

    public void setParentXid(String parentXid) {
        this.parentXid = parentXid;
    }

    public int getSecondStatus() {
        return secondStatus;
    }

    public void setSecondStatus(int secondStatus) {
        this.secondStatus = secondStatus;
    }

    public int getSecondBranchSeq() {
        return secondBranchSeq;
    }

    public void setSecondBranchSeq(int secondBranchSeq) {
        this.secondBranchSeq = secondBranchSeq;
    }

    public int getCompensateStatus() {
        return compensateStatus;
    }

    public void setCompensateStatus(int compensateStatus) {
        this.compensateStatus = compensateStatus;
    }
}
