/*
 * Holds one row of the not-repaired report, matching the xid, status and sceneName columns that
 * NOT_REPAIR_SQL selects; the constructor fixes the values and the getters only read them.
 */
package kd.bos.eye.api.dtx.entity.reporter;

/**
 * A transaction that did not end well: its xid, status code and scene name.
 */
public class NoSuccessInfo {
    private String xid;
    private String status;
    private String sceneName;

    public NoSuccessInfo(String xid, String status, String sceneName) {
        this.xid = xid;
        this.status = status;
        this.sceneName = sceneName;
    }

    public String getXid() {
        return xid;
    }

    public String getStatus() {
        return status;
    }

    public String getSceneName() {
        return sceneName;
    }
}
