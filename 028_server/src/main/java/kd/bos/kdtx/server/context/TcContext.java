/*
 * Holds, per thread, the coordinator's data for the action being handled: the transaction and
 * branch ids, the scene codes, the business ids, the mode flags and the branch parameters. get
 * returns this thread's instance or null, getOrCreate makes one on first use, and remove clears
 * it. The dispatch service clears it before and after each call, so nothing carries over between
 * calls that reuse a thread. States, loggers and inserts read these fields, so the setters must
 * run before the coordinator is invoked.
 */
package kd.bos.kdtx.server.context;

import java.util.List;

import kd.bos.kdtx.common.constant.ActionType;

/**
 * The coordinator's state of the action handled on this thread.
 */
public class TcContext {

    /**
     * A plain ThreadLocal, so a context set on one thread is not visible on any other thread.
     */
    private static final ThreadLocal<TcContext> current = new ThreadLocal<>();

    private String xid;
    private String parentXid;
    /**
     * Scene code. insertTx looks the scene up by it and stores it as fsign_code, and insertBranch
     * pairs it with branchCode to find the scene branch id.
     */
    private String txCode;
    private String branchCode;
    private String branchId;
    /**
     * Kept as a decimal string. insertTx parses it with Integer.parseInt and turns an empty value
     * into 0.
     */
    private String txType;
    private ActionType actionType;
    /**
     * insertTx writes one t_cbs_dtx_business row per id, under contextBusinessType. A null list
     * writes none.
     */
    private List<String> contextBusinessIds;
    private String contextBusinessType;
    /**
     * Picks the fmodel value that insertTx writes: true gives MQ and false gives RPC.
     */
    private boolean runMqModel;
    /**
     * Set on retries. TCCDBLogger then logs the trigger as TASK instead of NORMAL.
     */
    private boolean taskRetry;
    private boolean asyncCommit;
    private boolean asyncRollback;
    /**
     * Route of the local-tx log, saved as froutekey. begin stores null when the string is empty.
     */
    private String dbRoute;
    private String paras;
    private String resource;
    /**
     * Branch sequence as a decimal string, saved as fseq. An empty value becomes 0.
     */
    private String contextBranchSeq;
    private String bizId;
    /**
     * insertBranch writes null as 0.
     */
    private Long cascadeSeq;
    private String parentBranchId;
    private byte[] parasBytes;
    private int localStatus;

    public static TcContext get() {
        return current.get();
    }

    /**
     * Creates and binds a context lazily, so repeated calls during one action return the same
     * instance and chained setters all land on it.
     */
    public static TcContext getOrCreate() {
        TcContext ctx = current.get();
        if (ctx == null) {
            ctx = new TcContext();
            current.set(ctx);
        }
        return ctx;
    }

    /**
     * Must run when an action ends. Otherwise the next task on a reused thread would inherit stale
     * ids and flags.
     */
    public static void remove() {
        current.remove();
    }

    public String getXid() { return xid; }
    public void setXid(String xid) { this.xid = xid; }
    public String getParentXid() { return parentXid; }
    public void setParentXid(String parentXid) { this.parentXid = parentXid; }
    public String getTxCode() { return txCode; }
    public void setTxCode(String txCode) { this.txCode = txCode; }
    public String getBranchCode() { return branchCode; }
    public void setBranchCode(String branchCode) { this.branchCode = branchCode; }
    public String getBranchId() { return branchId; }
    public void setBranchId(String branchId) { this.branchId = branchId; }
    public String getTxType() { return txType; }
    public void setTxType(String txType) { this.txType = txType; }
    public ActionType getActionType() { return actionType; }
    public void setActionType(ActionType actionType) { this.actionType = actionType; }
    public List<String> getContextBusinessIds() { return contextBusinessIds; }
    public void setContextBusinessIds(List<String> ids) { this.contextBusinessIds = ids; }
    public String getContextBusinessType() { return contextBusinessType; }
    public void setContextBusinessType(String type) { this.contextBusinessType = type; }
    public boolean isRunMqModel() { return runMqModel; }
    public void setRunMqModel(boolean runMqModel) { this.runMqModel = runMqModel; }
    /**
     * Reads taskRetry, the same field that setTaskRetry writes.
     */
    public boolean isRetry() { return taskRetry; }
    public void setTaskRetry(boolean taskRetry) { this.taskRetry = taskRetry; }
    public boolean isAsyncCommit() { return asyncCommit; }
    public void setAsyncCommit(boolean asyncCommit) { this.asyncCommit = asyncCommit; }
    public boolean isAsyncRollback() { return asyncRollback; }
    public void setAsyncRollback(boolean asyncRollback) { this.asyncRollback = asyncRollback; }
    public String getDbRoute() { return dbRoute; }
    public void setDbRoute(String dbRoute) { this.dbRoute = dbRoute; }
    public String getParas() { return paras; }
    public void setParas(String paras) { this.paras = paras; }
    public String getResource() { return resource; }
    public void setResource(String resource) { this.resource = resource; }
    public String getContextBranchSeq() { return contextBranchSeq; }
    public void setContextBranchSeq(String seq) { this.contextBranchSeq = seq; }
    public String getBizId() { return bizId; }
    public void setBizId(String bizId) { this.bizId = bizId; }
    public Long getCascadeSeq() { return cascadeSeq; }
    public void setCascadeSeq(Long cascadeSeq) { this.cascadeSeq = cascadeSeq; }
    public String getParentBranchId() { return parentBranchId; }
    public void setParentBranchId(String parentBranchId) { this.parentBranchId = parentBranchId; }
    public byte[] getParasBytes() { return parasBytes; }
    public void setParasBytes(byte[] parasBytes) { this.parasBytes = parasBytes; }
    public int getLocalStatus() { return localStatus; }
    public void setLocalStatus(int localStatus) { this.localStatus = localStatus; }
}
