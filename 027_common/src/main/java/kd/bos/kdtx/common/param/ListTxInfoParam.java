/*
 * Carries the filters and paging settings for a transaction list query, with no validation. The
 * scene id is kept in two forms: setTxSceneId also writes its decimal string into strTxSceneId.
 * Because txSceneId is transient, only the string form survives serialization. The full
 * constructor covers every filter except txType, which only its setter fills.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxListType;

public class ListTxInfoParam implements Serializable {
    private String xid;
    /**
     * Transient, so it reads 0 after deserialization; the string copy strTxSceneId is what carries
     * the scene id across.
     */
    private transient long txSceneId;
    private String strTxSceneId;
    private int status;
    private int secondStatus;
    /**
     * Created-time bounds are kept as strings, and no format is checked here.
     */
    private String txCreatedTimeFrom;
    private String txCreatedTimeTo;
    private int start;
    private int limit;
    private TxListType txListType;
    private boolean isSplitPage;

    private DtxType dtxType;
    private int txType;

    private String bizId;

    public ListTxInfoParam() {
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
        // For example, 1024 is stored as "1024", which keeps the two forms equal when this setter
        // is used.
        this.strTxSceneId = Long.toString(txSceneId);
    }

    public String getStrTxSceneId() {
        return strTxSceneId;
    }

    /**
     * Sets only the string form; txSceneId keeps whatever value it had.
     */
    public void setStrTxSceneId(String strTxSceneId) {
        this.strTxSceneId = strTxSceneId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTxCreatedTimeFrom() {
        return txCreatedTimeFrom;
    }

    public void setTxCreatedTimeFrom(String txCreatedTimeFrom) {
        this.txCreatedTimeFrom = txCreatedTimeFrom;
    }

    public String getTxCreatedTimeTo() {
        return txCreatedTimeTo;
    }

    public void setTxCreatedTimeTo(String txCreatedTimeTo) {
        this.txCreatedTimeTo = txCreatedTimeTo;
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

    public TxListType getTxListType() {
        return txListType;
    }

    public void setTxListType(TxListType txListType) {
        this.txListType = txListType;
    }

    public boolean isSplitPage() {
        return isSplitPage;
    }

    public void setSplitPage(boolean splitPage) {
        isSplitPage = splitPage;
    }

    /**
     * Widens the int scene id into txSceneId by direct assignment, so strTxSceneId is not derived
     * here and stays null on a new object; txType keeps 0.
     */
    public ListTxInfoParam(String xid, int txSceneId, int status, int secondStatus, String txCreatedTimeFrom,
                           String txCreatedTimeTo, int start, int limit, TxListType txListType, boolean isSplitPage, DtxType dtxType, String bizId) {
        this.xid = xid;
        this.txSceneId = txSceneId;
        this.status = status;
        this.secondStatus = secondStatus;
        this.txCreatedTimeFrom = txCreatedTimeFrom;
        this.txCreatedTimeTo = txCreatedTimeTo;
        this.start = start;
        this.limit = limit;
        this.txListType = txListType;
        this.isSplitPage = isSplitPage;
        this.dtxType = dtxType;
        this.bizId = bizId;
    }

    public DtxType getDtxType() {
        return dtxType;
    }

    public void setDtxType(DtxType dtxType) {
        this.dtxType = dtxType;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public int getSecondStatus() {
        return secondStatus;
    }

    public void setSecondStatus(int secondStatus) {
        this.secondStatus = secondStatus;
    }
}
