/*
 * Per-branch execution record: xid, branch id, numeric status with its text description, sequence,
 * branch scene name and code, and error text. toString joins the scene name and status
 * description, and the error when one is present.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

import kd.bos.util.StringUtils;

public class BranchExecuteInfo implements Serializable {
    /**
     * Fields are package-private, so classes in this package can set them without the setters.
     */
    String xid;
    String branchId;
    int branchStatus;
    int seq;

    String branchStatusDesc;

    String branchSceneName;

    String branchSceneCode;

    String branchError;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public int getBranchStatus() {
        return branchStatus;
    }

    public void setBranchStatus(int branchStatus) {
        this.branchStatus = branchStatus;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBranchStatusDesc() {
        return branchStatusDesc;
    }

    public void setBranchStatusDesc(String branchStatusDesc) {
        this.branchStatusDesc = branchStatusDesc;
    }

    public String getBranchSceneName() {
        return branchSceneName;
    }

    public void setBranchSceneName(String branchSceneName) {
        this.branchSceneName = branchSceneName;
    }

    public String getBranchSceneCode() {
        return branchSceneCode;
    }

    public void setBranchSceneCode(String branchSceneCode) {
        this.branchSceneCode = branchSceneCode;
    }

    public String getBranchError() {
        return branchError;
    }

    public void setBranchError(String branchError) {
        this.branchError = branchError;
    }

    @Override
    public String toString() {
        // Example: name "Pay", description "failed", error "timeout" gives "Pay:failed:timeout". A
        // null or empty error gives "Pay:failed", and a null name prints as "null".
        return branchSceneName + ":" + branchStatusDesc + (StringUtils.isNotEmpty(branchError) ? (":" + branchError):"");
    }
}
