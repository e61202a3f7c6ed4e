/*
 * Mutable serializable carrier for one transaction branch call. It holds identifiers (xid, branch,
 * parent branch, cascade sequence), the target cloud, app and resource, the serialized arguments,
 * the prepare outcome and the last return. setParasBytes keeps messageLength in step with the
 * payload size. messageCacheLimitClear drops most reference fields but keeps that length and the
 * counters, then marks the object as cleared.
 */
package kd.bos.kdtx.common;

import java.io.Serializable;

import kd.bos.kdtx.common.invoke.Attachment;

public class DtxParas implements Serializable {
    private static final long serialVersionUID = 2552804137857781925L;
    private String cloudId;
    private String appId;
    private String resource;
    private String paramType; // parameter type
    private String param;
    private byte[] lastReturn;
    private int prepareRet;
    private String prepareException;
    private String bizId;
    private long seq;
    private String sceneCode;
    private String branchCode;
    private int totalBranch;
    private boolean taskRetry;
    private String txType;
    private String xid;
    private String branchId;
    private String parentBranchId;
    /**
     * Boxed, so it may be null when unset, while the primitive seq defaults to 0.
     */
    private Long cascadeSeq;
    /**
     * Serialized parameter payload; setParasBytes copies its length into messageLength.
     */
    private byte[] parasBytes;
    private int localStatus;
    private Attachment attachment;
    private boolean persistence;
    /**
     * Has no setter; only setParasBytes writes it, and messageCacheLimitClear leaves it intact, so
     * the payload size stays known after the bytes are released.
     */
    private long messageLength;
    /**
     * Becomes true only in messageCacheLimitClear; nothing in this class sets it back to false.
     */
    private boolean cacheCleared;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public byte[] getLastReturn() {
        return lastReturn;
    }

    public void setLastReturn(byte[] lastReturn) {
        this.lastReturn = lastReturn;
    }

    public int getPrepareRet() {
        return prepareRet;
    }

    public void setPrepareRet(int prepareRet) {
        this.prepareRet = prepareRet;
    }

    public String getPrepareException() {
        return prepareException;
    }

    public void setPrepareException(String prepareException) {
        this.prepareException = prepareException;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public int getTotalBranch() {
        return totalBranch;
    }

    public void setTotalBranch(int totalBranch) {
        this.totalBranch = totalBranch;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public boolean isTaskRetry() {
        return taskRetry;
    }

    public void setTaskRetry(boolean taskRetry) {
        this.taskRetry = taskRetry;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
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
        // A null payload leaves messageLength at its previous value instead of 0; for example,
        // setting 1024 bytes and then null still reports 1024.
        if (parasBytes != null) {
            this.messageLength = parasBytes.length;
        }

    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public boolean isPersistence() {
        return persistence;
    }

    public void setPersistence(boolean persistence) {
        this.persistence = persistence;
    }

    public long getMessageLength() {
        return this.messageLength;
    }

    public boolean isCacheCleared() {
        return this.cacheCleared;
    }

    /**
     * Nulls xid, cloudId, appId, resource, paramType, lastReturn, prepareException, bizId,
     * sceneCode, txType, branchId, parentBranchId, parasBytes and attachment. It keeps param,
     * branchCode, cascadeSeq, seq, prepareRet, totalBranch, localStatus, the boolean flags and
     * messageLength.
     */
    public void messageCacheLimitClear() {
        this.xid = null;
        this.cloudId = null;
        this.appId = null;
        this.resource = null;
        this.paramType = null;
        this.lastReturn = null;
        this.prepareException = null;
        this.bizId = null;
        this.sceneCode = null;
        this.txType = null;
        this.branchId = null;
        this.parentBranchId = null;
        this.parasBytes = null;
        this.attachment = null;
        // Set last, so a caller that sees the flag can expect the getters for the released fields
        // to return null.
        this.cacheCleared = true;
    }
}
