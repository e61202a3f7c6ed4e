/*
 * Registers one branch of a distributed transaction. It copies the branch parameters from the
 * request into the thread's TcContext, then has the state object for the PREPARING status record
 * the branch. The branch id and xid must already be in TcContext when handle is called, because
 * only the parameters are written here. Any failure while copying or registering is logged and
 * rethrown as a BranchRegisterException carrying the xid.
 */
package kd.bos.kdtx.server.action.branch.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.exception.BranchRegisterException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.BranchAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.factory.StateFactory;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BranchRegisterAction implements BranchAction {

    private static final Log LOG = LogFactory.getLog(BranchRegisterAction.class);

    @Override
    public void handle(BranchActionParam branchActionParam) throws Exception {
        //if rid is null,throw a BranchRegisterException
        if (TcContext.get().getBranchId() == null) {
            throw new BranchRegisterException("BranchRegisterAction err: rid can not be null -- xid: " + TcContext.get().getXid());
        }
        try {
            // registerBranch takes no arguments, so every value it stores has to be placed in
            // TcContext before it is called.
            TcContext.getOrCreate().setParas(branchActionParam.getParas());
            TcContext.getOrCreate().setResource(branchActionParam.getResource());
            // The sequence is kept as its decimal string, so seq 3 is stored as "3".
            TcContext.getOrCreate().setContextBranchSeq(Long.toString(branchActionParam.getSeq()));
            // A null bizId is stored as an empty string.
            TcContext.getOrCreate().setBizId(branchActionParam.getBizId() == null ? "" : branchActionParam.getBizId());
            TcContext.getOrCreate().setCascadeSeq(branchActionParam.getCascadeSeq());
            TcContext.getOrCreate().setParentBranchId(branchActionParam.getParentBranchId());
            TcContext.getOrCreate().setParasBytes(branchActionParam.getParasBytes());
            TcContext.getOrCreate().setLocalStatus(branchActionParam.getLocalStatus());

            // The state is always looked up by the PREPARING code, whatever status the transaction
            // has now. Its tx type comes from this action's getTxType.
            BaseTcState state = StateFactory.getInstance(GlobalTxStatus.PREPARING.getCode());
            state.setTxType(getTxType());
            state.registerBranch();

            LOG.info("KdtxMonitorLog | " + TcContext.get().getXid() + " | branch register success");
        } catch (Exception e) {
            LOG.error("KdtxMonitorLog BranchRegisterAction err. some error happened.", e);
            // Both the wrapped cause and its message go into the exception, so the caller sees the
            // xid and the original error together.
            throw new BranchRegisterException("BranchRegisterAction err: some error happened. -- xid: " + TcContext.get().getXid() + " " + e.getMessage(), e);
        }
    }
}
