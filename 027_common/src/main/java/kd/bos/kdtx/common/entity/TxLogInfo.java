/*
 * Serializable log entry for one transaction action. It records the xid, transaction type and
 * description, trigger type and numeric result. It also records the branch xid, description and
 * class, a remark, a trace id, created and updated times, and the action type with its
 * description. Numeric codes sit beside text descriptions, and nothing here keeps each pair
 * consistent.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

public class TxLogInfo implements Serializable {
    private static final long serialVersionUID = -3886484840800625611L;
    private String xid;

    /**
     * txType is an int code and txDesc is free text; setting one leaves the other unchanged.
     */
    private int txType;
    private String txDesc;
    private String triggerType;

    /**
     * Defaults to 0 when never set, so an unset result cannot be told apart from a stored 0.
     */
    private int result;

    /**
     * The branch fields are independent of xid and may be left null for entries that are not about
     * a branch.
     */
    private String branchXid;
    private String branchDesc;
    private String branchClazz;

    private String remark;

    private String traceId;

    /**
     * Both Dates are stored and returned by reference, without copying.
     */
    private Date createTime;

    private Date updatedTime;
    /**
     * actionType and actionTypeDesc are set separately; the description is not derived from the
     * code.
     */
    private int actionType;

    private String actionTypeDesc;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public void setBranchDesc(String branchDesc) {
        this.branchDesc = branchDesc;
    }

    public String getBranchClazz() {
        return branchClazz;
    }

    public void setBranchClazz(String branchClazz) {
        this.branchClazz = branchClazz;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getActionTypeDesc() {
        return actionTypeDesc;
    }

    public void setActionTypeDesc(String actionTypeDesc) {
        this.actionTypeDesc = actionTypeDesc;
    }
}
