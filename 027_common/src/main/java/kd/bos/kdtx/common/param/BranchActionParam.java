/*
 * Serializable carrier for one branch action. It holds what identifies the branch within its
 * global transaction and parent branch, what to run with which parameters, and what the prepare
 * step reported. Every member is a plain getter or setter with no checks, so unset int and long
 * fields read as 0 and object fields as null.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

public class BranchActionParam implements Serializable {

    private String resource;

    private String paras;

    private String txCode;

    private String branchCode;

    /**
     * Prepare outcome as an int code; branchPrepareException holds the matching error text as a
     * string, not as an exception object.
     */
    private int branchPrepareRet;

    private String branchPrepareException;

    private String bizId;

    private long seq;

    private String xid;

    private String parentBranchId;

    /**
     * Boxed, unlike seq, so it reads null until a cascade sequence is set rather than defaulting
     * to 0.
     */
    private Long cascadeSeq;

    /**
     * Getter and setter hand over the array reference itself, so later changes to the caller's
     * array show through here and the other way round.
     */
    private byte[] parasBytes;

    private int localStatus;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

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

    public String getTxCode() {
        return txCode;
    }

    public void setTxCode(String txCode) {
        this.txCode = txCode;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public int getBranchPrepareRet() {
        return branchPrepareRet;
    }

    public void setBranchPrepareRet(int branchPrepareRet) {
        this.branchPrepareRet = branchPrepareRet;
    }

    public String getBranchPrepareException() {
        return branchPrepareException;
    }

    public void setBranchPrepareException(String branchPrepareException) {
        this.branchPrepareException = branchPrepareException;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getParentBranchId() {
        return parentBranchId;
    }

    public void setParentBranchId(String parentBranchId) {
        this.parentBranchId = parentBranchId;
    }

    public Long getCascadeSeq() {
        return cascadeSeq;
    }

    public void setCascadeSeq(Long cascadeSeq) {
        this.cascadeSeq = cascadeSeq;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }
}
