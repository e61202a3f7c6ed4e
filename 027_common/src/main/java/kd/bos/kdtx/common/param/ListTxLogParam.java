/*
 * Carries the filters and paging settings for querying action log entries. It can match by xid,
 * scene, start-time range, branch fields and the action, trigger and result codes. It is a plain
 * Serializable bean with no validation and no derived fields. Unlike ListTxInfoParam, its scene id
 * is an ordinary long, so it survives serialization.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

public class ListTxLogParam implements Serializable {
    /**
     * Declared explicitly, so the serialization runtime uses this value instead of computing one
     * from the class shape.
     */
    private static final long serialVersionUID = 8662355532009330365L;
    private String xid;
    private long txSceneId;
    /**
     * Start-time bounds are kept as strings and are not parsed or checked here.
     */
    private String startTimeFrom;
    private String startTimeTo;
    private String branchXid;
    private String branchDesc;
    private String branchClazz;
    /**
     * Action, trigger and result are plain int codes rather than ActionType or TriggerType values,
     * and an unset one reads 0.
     */
    private int actionType;
    private int triggerType;
    private int result;
    private int start;
    private int limit;
    private boolean isSplitPage;

    public ListTxLogParam() {
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId) {
        this.txSceneId = txSceneId;
    }

    public String getStartTimeFrom() {
        return startTimeFrom;
    }

    public void setStartTimeFrom(String startTimeFrom) {
        this.startTimeFrom = startTimeFrom;
    }

    public String getStartTimeTo() {
        return startTimeTo;
    }

    public void setStartTimeTo(String startTimeTo) {
        this.startTimeTo = startTimeTo;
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

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isSplitPage() {
        return isSplitPage;
    }

    public void setSplitPage(boolean splitPage) {
        isSplitPage = splitPage;
    }

    /**
     * Takes the scene id as int and widens it to long; every field is assigned, so nothing is left
     * at its default.
     */
    public ListTxLogParam(String xid, int txSceneId, String startTimeFrom, String startTimeTo, String branchXid,
                          String branchDesc, String branchClazz, int actionType, int triggerType, int result, int start,
                          int limit, boolean isSplitPage) {
        this.xid = xid;
        this.txSceneId = txSceneId;
        this.startTimeFrom = startTimeFrom;
        this.startTimeTo = startTimeTo;
        this.branchXid = branchXid;
        this.branchDesc = branchDesc;
        this.branchClazz = branchClazz;
        this.actionType = actionType;
        this.triggerType = triggerType;
        this.result = result;
        this.start = start;
        this.limit = limit;
        this.isSplitPage = isSplitPage;
    }
}
