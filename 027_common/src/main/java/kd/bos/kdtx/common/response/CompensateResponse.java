/*
 * Holds the outcome of a compensation operation as two lists of TxInfo entries, each pairing a
 * transaction id with a description. The setters keep the caller's list itself, so later changes
 * to that list show through the getters' read-only views. When a list was never set, its getter
 * returns null rather than an empty list.
 */
package kd.bos.kdtx.common.response;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * 操作的返回值信息
 * 
 *
 */
public class CompensateResponse implements Serializable {

    private static final long serialVersionUID = 6722220445598894044L;

    /**
     * wrongTxList	错误的事务，会出现在非prepared状态下的补偿重试
     * errTxList	出错的事务，会出现在远程通信失败的补偿重试
     */
    private List<TxInfo> wrongTxList;

    private List<TxInfo> errTxList;

    public List<TxInfo> getWrongTxList() {
        // Calling this before setWrongTxList returns null. The returned view is read-only.
        return wrongTxList == null ? null : Collections.unmodifiableList(wrongTxList);
    }

    public void setWrongTxList(List<TxInfo> wrongTxList) {
        this.wrongTxList = wrongTxList;
    }

    public List<TxInfo> getErrTxList() {
        // Gives the same kind of read-only view as the wrong list, so callers cannot add to or
        // remove from errTxList through it.
        return errTxList == null ? null : Collections.unmodifiableList(errTxList);
    }

    public void setErrTxList(List<TxInfo> errTxList) {
        this.errTxList = errTxList;
    }

    public static class TxInfo implements Serializable {

        private static final long serialVersionUID = -3113463636386585533L;

        private String xid;

        private String txDesc;

        /**
         * Either argument may be null, since nothing here checks them.
         */
        public TxInfo(String xid, String txDesc) {
            this.xid = xid;
            this.txDesc = txDesc;
        }

        public String getXid() {
            return xid;
        }

        public void setXid(String xid) {
            this.xid = xid;
        }

        public String getTxDesc() {
            return txDesc;
        }

        public void setTxDesc(String txDesc) {
            this.txDesc = txDesc;
        }

        @Override
        public String toString() {
            // Because xid is a String, the + joins text, so a null part prints as the word null;
            // for example, xid "a1" with a null description gives "a1-null".
            return this.xid + '-' + this.txDesc;
        }
    }

}
