/*
 * Plain, non-serializable snapshot of a transaction: its type code, xid, route key and scenes
 * code. It also carries the same three flags that DtxContext keeps per thread: async commit, async
 * rollback and MQ mode. Getters and setters only; toString reports just the type and xid.
 */
package kd.bos.kdtx.common.entity;

public class KdtxSuspendInfo {

    private int dtxType;

    private String xid;

    private String routeKey;

    private String scenesCode;

    private boolean asyncCommit;

    private boolean asyncRollback;

    /**
     * Booleans default to false, the same value DtxContext reports for an unset flag.
     */
    private boolean runMqModel;


    public int getDtxType() {
        return dtxType;
    }

    public void setDtxType(int dtxType) {
        this.dtxType = dtxType;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getScenesCode() {
        return scenesCode;
    }

    public void setScenesCode(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    public boolean isAsyncCommit() {
        return asyncCommit;
    }

    public void setAsyncCommit(boolean asyncCommit) {
        this.asyncCommit = asyncCommit;
    }

    public boolean isAsyncRollback() {
        return asyncRollback;
    }

    public void setAsyncRollback(boolean asyncRollback) {
        this.asyncRollback = asyncRollback;
    }

    public boolean isRunMqModel() {
        return runMqModel;
    }

    public void setRunMqModel(boolean runMqModel) {
        this.runMqModel = runMqModel;
    }

    @Override
    public String toString() {
        // Route key, scenes code and the three flags are left out, so log lines from toString do
        // not show them.
        return "KdtxSuspendInfo{" +
            "dtxType=" + dtxType +
            ", xid='" + xid + '\'' +
            '}';
    }
}
