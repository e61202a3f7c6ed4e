/*
 * Serializable holder for one branch of a global transaction. It carries the branch's numeric id,
 * xid, string branch id and sequence, and the resource it targets. It also holds parameters as a
 * string and as bytes, the result, and separate commit and rollback retry counters. Branch status,
 * scene branch id, business id and a cascade link through cascadeSeq and parentBranchId complete
 * the record. Getters and setters only, with no validation.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

public class TxBranchInfo implements Serializable {

    private static final long serialVersionUID = 6841929752451940178L;
    /**
     * id is a numeric key, distinct from the string branchId; setting one does not set the other.
     */
    private long id;
    private String xid;
    private long seq;
    private String branchId;

    private String resource;

    private String paras;
    private String result;

    /**
     * Both retry counters start at 0 on a new instance; nothing in this class increments them.
     */
    private int commitRetryCount;

    private int rollbackRetryCount;

    private int branchStatus;

    /**
     * A long with default 0; nothing here marks an unset value differently from a stored 0.
     */
    private long sceneBranchId;

    private String bizId;

    private long cascadeSeq;

    /**
     * parentBranchId and cascadeSeq default to null and 0 on a new instance.
     */
    private String parentBranchId;

    /**
     * The array is stored and returned by reference, without copying.
     */
    private byte[] parasBytes;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getBranchStatus() {
        return branchStatus;
    }

    public void setBranchStatus(int branchStatus) {
        this.branchStatus = branchStatus;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getSceneBranchId() {
        return sceneBranchId;
    }

    public void setSceneBranchId(long sceneBranchId) {
        this.sceneBranchId = sceneBranchId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public long getCascadeSeq() {
        return cascadeSeq;
    }

    public void setCascadeSeq(long cascadeSeq) {
        this.cascadeSeq = cascadeSeq;
    }

    public String getParentBranchId() {
        return parentBranchId;
    }

    public void setParentBranchId(String parentBranchId) {
        this.parentBranchId = parentBranchId;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }
}
