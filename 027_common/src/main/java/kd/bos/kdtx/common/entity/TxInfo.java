/*
 * Serializable record of one global transaction. It holds id, xid, status, name, tenant and
 * account, rollback reason, create and update times, type, sign code, scenes transaction id, route
 * key, serializer name and a TempContextInfo. The status is stored as an int but read back as a
 * GlobalTxStatus. All other members are plain getters and setters.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.kdtx.common.constant.GlobalTxStatus;

public class TxInfo implements Serializable {

    private static final long serialVersionUID = -7968623489638597061L;
    private long fid;
    private String fxid;

    /**
     * Set as a raw int and read as an enum: every call to getFtransStatus converts through
     * GlobalTxStatus.get. The result for an int with no matching constant depends on that method.
     */
    private int ftransStatus;

    private String txName;


    private String ftenantId;

    private long faccountId;

    private String frollbackReason;

    /**
     * Date objects are mutable and are stored and returned without copying.
     */
    private Date fcreateTime;

    private Date fupdateTime;

    private int ftxType;

    private String fsignCode;

    /**
     * Defaults to 0 when never set.
     */
    private long fscenesTxId;
    private String routeKey;

    private String serializer;
    /**
     * Serializing a TxInfo with a non-null value here works only if TempContextInfo is itself
     * Serializable; otherwise writeObject throws NotSerializableException.
     */
    private TempContextInfo tempContextInfo;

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

    public GlobalTxStatus getFtransStatus() {
        return GlobalTxStatus.get(ftransStatus);
    }

    public void setFtransStatus(int ftransStatus) {
        this.ftransStatus = ftransStatus;
    }

    public String getFtenantId() {
        return ftenantId;
    }

    public void setFtenantId(String ftenantId) {
        this.ftenantId = ftenantId;
    }

    public long getFaccountId() {
        return faccountId;
    }

    public void setFaccountId(long faccountId) {
        this.faccountId = faccountId;
    }

    public String getFrollbackReason() {
        return frollbackReason;
    }

    public void setFrollbackReason(String frollbackReason) {
        this.frollbackReason = frollbackReason;
    }

    public Date getFcreateTime() {
        return fcreateTime;
    }

    public void setFcreateTime(Date fcreateTime) {
        this.fcreateTime = fcreateTime;
    }

    public Date getFupdateTime() {
        return fupdateTime;
    }

    public void setFupdateTime(Date fupdateTime) {
        this.fupdateTime = fupdateTime;
    }

    public String getTxName() {
        return txName;
    }

    public void setTxName(String txName) {
        this.txName = txName;
    }

    public int getFtxType() {
        return ftxType;
    }

    public void setFtxType(int ftxType) {
        this.ftxType = ftxType;
    }

    public String getFsignCode() {
        return fsignCode;
    }

    public void setFsignCode(String fsignCode) {
        this.fsignCode = fsignCode;
    }

    public long getFscenesTxId() {
        return fscenesTxId;
    }

    public void setFscenesTxId(long fscenesTxId) {
        this.fscenesTxId = fscenesTxId;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getSerializer() {
        return serializer;
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }

    public TempContextInfo getTempContextInfo() {
        return tempContextInfo;
    }

    public void setTempContextInfo(TempContextInfo tempContextInfo) {
        this.tempContextInfo = tempContextInfo;
    }
}
