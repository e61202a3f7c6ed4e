/*
 * Serializable pairing of a business type with its business ids, plus a row id, xid and
 * transaction status. The two-argument constructor fills only the ids and the type, the same two
 * values DtxContext holds per thread.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.List;

public class TxBusinessInfo implements Serializable {
    private static final long serialVersionUID = 8015260384217188046L;
    private long fid;
    private String fxid;
    private String fbusinessType;
    private List<String> businessIds;
    private int txStatus;

    /**
     * Leaves every field at its default (0 or null) for filling through setters.
     */
    public TxBusinessInfo() {

    }

    public TxBusinessInfo(List<String> businessIds, String fbusinessType) {
        // The list is kept by reference, so later changes to the caller's list show here.
        this.businessIds = businessIds;
        this.fbusinessType = fbusinessType;
    }

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getFxid() {
        return fxid;
    }

    public void setFxid(String fxid) {
        this.fxid = fxid;
    }

    public String getFbusinessType() {
        return fbusinessType;
    }

    public void setFbusinessType(String fbusinessType) {
        this.fbusinessType = fbusinessType;
    }

    public int getTxStatus() {
        return txStatus;
    }

    public void setTxStatus(int txStatus) {
        this.txStatus = txStatus;
    }

    public List<String> getBusinessIds() {
        return businessIds;
    }

    public void setBusinessIds(List<String> businessIds) {
        this.businessIds = businessIds;
    }
}
