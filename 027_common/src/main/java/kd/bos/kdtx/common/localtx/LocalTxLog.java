/*
 * Holds one row of t_dtx_local_tx_log as filled by LocalTxDbHelper.getLocalTxLogList, with fields
 * for columns such as fid, fxid, fseq and fstatus. Because logs are ordered by seq, a TreeSet
 * keeps one transaction's logs sorted by sequence number.
 */
package kd.bos.kdtx.common.localtx;

/**
 * Implements raw Comparable, so compareTo takes an Object and casts it; comparing with anything
 * other than a LocalTxLog throws ClassCastException.
 */
public class LocalTxLog implements Comparable{
    private long fid;
    private String xid;
    private long seq;
    private String cloudId;
    private String appId;
    private String resource;
    private String paraType;
    private String paras;
    private String code;
    private String bizId;
    private byte[] paraBytes;
    private int status;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getParaType() {
        return paraType;
    }

    public void setParaType(String paraType) {
        this.paraType = paraType;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public byte[] getParaBytes() {
        return paraBytes;
    }

    public void setParaBytes(byte[] paraBytes) {
        this.paraBytes = paraBytes;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int compareTo(Object o) {
        LocalTxLog localTxLog = (LocalTxLog) o;
        // Returns the seq difference narrowed to int; for example, seq 2 against seq 5 gives -3,
        // so the lower seq sorts first, while equal seqs give 0 and are treated as the same
        // element by a TreeSet.
        return (int)(seq - localTxLog.seq);
    }
}
