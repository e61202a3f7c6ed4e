/*
 * Provides the coordinator's entry points: each proxy method fills the thread's TcContext and then
 * runs the real handler inside an action-log record. proxyHandleTx and proxyHandleBranch call
 * setContext first, which can throw before any log row exists. They then call proxyHandle, which
 * inserts a log row, runs handleTx or handleBranch, and updates the row with 1 or -1 and the error
 * text. handleTx and handleBranch delegate to a fresh TxActionContext or BranchActionContext.
 * Context values come from the params and from KdtxRequestContext, which must already hold the xid
 * and, for branch registration, the branch id.
 */
package kd.bos.kdtx.server.service.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.TxActionParam;
import kd.bos.kdtx.server.action.branch.BranchActionContext;
import kd.bos.kdtx.server.action.tx.TxActionContext;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class TransCoordinatorServiceImpl implements TransCoordinatorService {

    /**
     * 事务coordinator代理处理入口
     *
     * @param actionType 事务动作
     * @param param      参数
     * @throws Exception
     */
    @Override
    public void proxyHandleTx(ActionType actionType, TxActionParam param) throws Exception {
        // A null param is allowed, as BranchConsumer does for TX_COMMIT. In that case only the
        // action type reaches the context, and the xid must already be in TcContext or
        // KdtxRequestContext.
        String txCode = null;
        String txType = null;
        TxBusinessInfo txBusinessInfo = null;
        if(param!=null){
            txCode = param.getTxCode();
            txType = param.getTxType();
            txBusinessInfo = param.getTxBusinessInfo();
        }

        setContext(actionType,txCode,null,txType,txBusinessInfo);
        proxyHandle(actionType, ()->handleTx(actionType,param));
    }

    /**
     * 事务分支coordinator代理处理入口
     *
     * @param actionType 事务分支动作
     * @param param      参数
     * @throws Exception
     */
    @Override
    public void proxyHandleBranch(ActionType actionType, BranchActionParam param) throws Exception {
        // Unlike proxyHandleTx, this method reads its codes directly from param, so param must be
        // non-null.
        setContext(actionType, param.getTxCode(), param.getBranchCode(), null, null);
        proxyHandle(actionType, () -> handleBranch(actionType, param));
    }

    /**
     * 事务coordinator处理入口
     *
     * @param actionType 事务动作
     * @param param      参数
     * @throws Exception
     */
    @Override
    public void handleTx(ActionType actionType, TxActionParam param) throws Exception {
        // The log takes the xid from KdtxRequestContext, not from TcContext.
        ExceptionLogger.info(TransCoordinatorServiceImpl.class,"KdtxMonitorLog server handle tx | xid: "
                +KdtxRequestContext.get().getXid()+" actionType: "+actionType.getName()+" param: "+ JSONUtils.toString(param));
        assertActionTypeNotNull(actionType);

        TxActionContext txActionContext = new TxActionContext();
        // Only the action type is passed on; param is used here only for the log line.
        txActionContext.handle(actionType);
    }

    /**
     * 事务分支coordinator处理入口
     *
     * @param actionType 事务分支动作
     * @param param      参数
     * @throws Exception
     */
    @Override
    public void handleBranch(ActionType actionType, BranchActionParam param) throws Exception {
        assertActionTypeNotNull(actionType);

        BranchActionContext branchActionContext = new BranchActionContext();
        branchActionContext.handle(actionType, param);
    }

    /**
     * The original exception is rethrown after logging, so callers such as BranchConsumer still
     * see the failure.
     */
    private void proxyHandle(ActionType actionType, TransCoordinatorServiceImpl.TcHandler handler) throws Exception {
        long logId = 0;
        int result = 0;
        String remark = null;
        try {
            assertActionTypeNotNull(actionType);
            // If inserting the log row throws, logId stays 0, and the finally block still updates
            // log id 0 with result -1.
            logId = TCCDBLogger.insertActionLog(actionType);
            handler.doHandle();
            result = 1;
        }  catch (Exception e) {
            result = -1;
            remark = e.getMessage();
            ExceptionLogger.error(TransCoordinatorServiceImpl.class,"KdtxMonitorLog TransCoordinatorService handel err -- actionType: "+actionType+" xid: "+getXid());
            throw e;
        }finally {
            // This runs on success and on failure, so each inserted log row gets its outcome. An
            // Error, which the catch does not handle, leaves result at 0.
            TCCDBLogger.updateActionLog(logId, actionType, result, remark);
        }
    }

    /**
     * Only non-empty values overwrite TcContext fields, so a null code leaves whatever an earlier
     * call on this thread stored.
     */
    private void setContext(ActionType actionType, String txCode, String branchCode, String txType, TxBusinessInfo txBusinessInfo) throws Exception{

        TcContext tcContext = TcContext.getOrCreate();
        if (null != actionType){
            tcContext.setActionType(actionType);
        }

        if(!StringUtils.isEmpty(txCode)){
            tcContext.setTxCode(txCode);
        }

        if(!StringUtils.isEmpty(branchCode)){
            tcContext.setBranchCode(branchCode);
        }

        if(!StringUtils.isEmpty(txType)){
            tcContext.setTxType(txType);
        }

        if(txBusinessInfo!=null){
            if(!CollectionUtils.isEmpty(txBusinessInfo.getBusinessIds())){
                tcContext.setContextBusinessIds(txBusinessInfo.getBusinessIds());
            }

            if(!StringUtils.isEmpty(txBusinessInfo.getFbusinessType())){
                tcContext.setContextBusinessType(txBusinessInfo.getFbusinessType());
            }
        }

        // TX_BEGIN returns before the branch-id and xid checks, since no stored transaction is
        // needed yet.
        if (ActionType.TX_BEGIN == actionType){
            return;
        }

        // These three branch actions require a branch id in KdtxRequestContext; otherwise they
        // throw BRANCHID_EMPTY.
        if (ActionType.BRANCH_REGISTER == actionType || ActionType.BRANCH_REPORT == actionType
                || ActionType.CASCADE_BRANCH_REGISTER==actionType){
            String bid = KdtxRequestContext.get().getBranchId();
            if (bid == null) {
                ExceptionLogger.info(TransCoordinatorServiceImpl.class,"KdtxMonitorLog bid should not be null in branch operator! txCode: "+txCode+" branchCode: "+branchCode);
                throw new KdtxException(DtxErrorCodeConstants.BRANCHID_EMPTY);
            }
            tcContext.setBranchId(bid);
        }

        // The xid is looked up and checked against t_cbs_dtx_transaction only when TcContext has
        // none yet. An xid already in TcContext is trusted without a database query.
        if (TcContext.get().getXid() == null) {
            String xid = KdtxRequestContext.get().getXid();
            if (xid == null) {
                ExceptionLogger.info(TransCoordinatorServiceImpl.class,"KdtxMonitorLog xid can not be null! actionType: "+actionType);
                throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
            }
            assertXIDIfExist(xid);
            tcContext.setXid(xid);
        }
    }

    private void assertXIDIfExist(String xid) throws Exception {
        if (!isExist(xid)){
            ExceptionLogger.info(TransCoordinatorServiceImpl.class,"KdtxMonitorLog transaction not exist xid: "+xid);
            throw new KdtxException(DtxErrorCodeConstants.XID_NOT_EXISTS);
        }
    }

    private boolean isExist(String xid){
        String querySql = "SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid = ?";
        Object[] params = new Object[]{xid};
        // COUNT always returns exactly one row, so calling next without checking its result is
        // enough here.
        int count = DB.query(DBRoute.base, querySql, params, rs -> {
            rs.next();
            return rs.getInt(1);
        });
        return count>0?true:false;
    }

    private String getXid(){
        String xid;
        TcContext tcContext = TcContext.get();
        // This prefers the xid in TcContext and falls back to KdtxRequestContext when there is no
        // TcContext or its xid is empty; it is used only for the error log.
        if(tcContext==null || StringUtils.isEmpty(TcContext.get().getXid())){
            xid = KdtxRequestContext.get().getXid();
        }else {
            xid = TcContext.get().getXid();
        }
        return xid;
    }

    /**
     * A custom interface is used because its method can throw checked exceptions, which Runnable's
     * run cannot.
     */
    private interface TcHandler{

        void doHandle() throws Exception;

    }
}
