/*
 * Serializable carrier of a scene code, type string and business info; the no-argument constructor
 * leaves all three null for the setters to fill.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

import kd.bos.kdtx.common.entity.TxBusinessInfo;

/**
 * Parameters of a transaction action (begin) sent to the coordinator.
 */
public class TxActionParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private String txCode;
    /**
     * Kept as a string; nothing here checks it against the DtxType codes.
     */
    private String txType;
    private TxBusinessInfo txBusinessInfo;

    public TxActionParam() {
    }

    public TxActionParam(String txCode, String txType, TxBusinessInfo txBusinessInfo) {
        this.txCode = txCode;
        this.txType = txType;
        this.txBusinessInfo = txBusinessInfo;
    }

    public String getTxCode() { return txCode; }
    public void setTxCode(String txCode) { this.txCode = txCode; }
    public String getTxType() { return txType; }
    public void setTxType(String txType) { this.txType = txType; }
    public TxBusinessInfo getTxBusinessInfo() { return txBusinessInfo; }
    public void setTxBusinessInfo(TxBusinessInfo txBusinessInfo) { this.txBusinessInfo = txBusinessInfo; }
}
