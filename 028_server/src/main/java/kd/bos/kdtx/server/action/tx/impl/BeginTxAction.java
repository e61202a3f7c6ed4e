/*
 * Starts a new global transaction. It first checks the nesting rules, then generates an xid,
 * stores it in TcContext and saves the transaction through a NotFoundState. After that it copies
 * the xid and the numeric tx type into KdtxRequestContext and pushes the xid onto its stack. If
 * the generator returns an empty xid, nothing is saved and an XID_EMPTY KdtxException is thrown.
 * When the request already carries a branch id, the new transaction counts as nested under that
 * branch: its depth is capped by configuration, the parent xid is recorded, and TCC is refused on
 * either side.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.common.util.AssertUtils;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.dao.BranchDao;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.NotFoundState;
import kd.bos.kdtx.server.xid.XIDGenerator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class BeginTxAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(BeginTxAction.class);

    @Override
    public void handle(Object... paras) throws Exception {
        txNestCheck();
        // saveTx is called on this state only after the xid has been set in TcContext, so the save
        // can use it.
        TcState state = new NotFoundState();
        String xid = XIDGenerator.getXIDGenerator().generate();
        if (!StringUtils.isEmpty(xid)) {
            TcContext.getOrCreate().setXid(xid);
            state.saveTx();
            // The tx type is read from TcContext and parsed as an int, so it must hold a numeric
            // string by this point.
            int dtxType = Integer.parseInt(TcContext.get().getTxType());
            KdtxRequestContext.get().setXid(xid);
            KdtxRequestContext.get().setDtxType(dtxType);
            KdtxRequestContext.get().pushXidStack(xid);
            LOG.info("KdtxMonitorLog | " + TcContext.get().getXid() + " | tx begin");
            return;
        }
        LOG.warn("KdtxMonitorLog | xid empty | tx begin");
        throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
    }


    /**
     * 嵌套校验：嵌套层数不能超过配置的上限
     * parent 和 current txtype不能含TCC类型分布式事务
     */
    private void txNestCheck() {
        // The checks run only when the request context already has a branch id. A top-level begin
        // skips them.
        if (KdtxRequestContext.get().getBranchId() != null) {
            // With a configured level of 3 and a current nest size of 2, the next size is 3 and
            // passes. At size 3 the next size would be 4, and DTX_NEST_LEVEL_TOO_MUCH is raised.
            int nextNestSize = getNestTxSize() + 1;
            AssertUtils.assertTrueAndLog(nextNestSize <= TransCoordinatorConfig.getTransactionLevel(),
                    "KdtxMonitorLog nest level is too much,support " + TransCoordinatorConfig.getTransactionLevel()
                            + " level but found " + nextNestSize, new TxBeginException(DtxErrorCodeConstants.DTX_NEST_LEVEL_TOO_MUCH));
            int curTxType = Integer.parseInt(TcContext.get().getTxType());
            // 获取父事务类型,判断嵌套TCC事务是不支持的
            TxInfo parentTxInfo = BranchDao.getTxInfoByBranchId(KdtxRequestContext.get().getBranchId());
            AssertUtils.assertTrueAndLog(parentTxInfo != null,
                    "KdtxMonitorLog can't find tx by parent branch id " + KdtxRequestContext.get().getBranchId(),
                    new TxBeginException(DtxErrorCodeConstants.BRANCH_ID_NOT_MATCH_TRANSACTION));
            TcContext.getOrCreate().setParentXid(parentTxInfo.getFxid());
            int parentTxType = parentTxInfo.getFtxType();

            // Nesting fails when either the current type or the parent type equals the TCC code.
            AssertUtils.assertTrueAndLog(curTxType != DtxType.TCC.getCode() && parentTxType != DtxType.TCC.getCode(),
                    "KdtxMonitorLog nesting is not supported,parent branch_id=" + KdtxRequestContext.get().getBranchId(),
                    new TxBeginException(DtxErrorCodeConstants.NOT_SUPPORT_NEST_TCC));
        }
    }

}
