/*
 * Consumes MQ messages that each carry a DtxParas for one transaction branch, and drives that
 * branch through registration and then commit via the coordinator service. Before doing the work
 * it copies the xid and branch id into KdtxRequestContext, and the xid, retry flag, tx type and MQ
 * mode into the thread's TcContext, because the coordinator reads them from there. Both steps
 * first check the branch tables, so a redelivered message does not register or commit a branch
 * twice. On success the message is acked; on failure it is denied, or discarded if it was already
 * a resend.
 */
package kd.bos.kdtx.server.mq;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.dao.BranchDao;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * in kdtx 分支注册/提交 MQ消费者
 *
 */
public class BranchConsumer implements MessageConsumer{

    private static final Log logger = LogFactory.getLog(BranchConsumer.class);

    /**
     * The shown implementation has no fields, so one instance is reused for every message.
     */
    TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();

    /**
     * 消费消息
     * @param body 数据体
     * @param messageId 消息ID
     * @param resend 是否重试消息
     * @param acker 消息响应接口
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        try {
            // The body must be a DtxParas; any other type causes a ClassCastException that lands
            // in the catch below.
            DtxParas dtxParas = (DtxParas)body;
            String xid = dtxParas.getXid();
            KdtxRequestContext.get().setXid(xid);
            String branchId = dtxParas.getBranchId();
            // The branch id must be present, because the coordinator's register path throws when
            // KdtxRequestContext holds no branch id.
            KdtxRequestContext.get().setBranchId(branchId);
            TcContext.getOrCreate().setRunMqModel(true);
            DtxContext.setRunMqModel(true);
            // Putting the xid into TcContext here means the coordinator's setContext skips its
            // database existence check for the xid.
            TcContext.getOrCreate().setXid(xid);
            TcContext.getOrCreate().setTaskRetry(dtxParas.isTaskRetry());
            TcContext.getOrCreate().setTxType(dtxParas.getTxType());

            // 装配参数
            BranchActionParam branchActionParam = assembleParam(dtxParas);
            // 分支注册
            branchRegistry(branchActionParam, xid, dtxParas.getTotalBranch(), dtxParas.getSeq());
            // 分支提交
            branchCommit(branchActionParam, xid, dtxParas.getSeq());
            // The message is acked only after both registration and commit have returned without
            // an exception.
            acker.ack(messageId);
        }catch (Exception e){
            //重试消息丢弃
            if(resend){
                // A failure on a resent message is discarded, while a first failure is denied;
                // this ends retrying after one redelivery.
                acker.discard(messageId);
                return;
            }
            acker.deny(messageId);
        }finally {
            // TcContext and DtxContext are removed on every path, so flags such as MQ mode and the
            // retry flag do not carry over to the next message handled on this thread.
            TcContext.remove();
            DtxContext.remove();
        }
    }

    /**
     * 装配参数
     * @param dtxParas
     * @return
     */
    private BranchActionParam assembleParam(DtxParas dtxParas) {
        BranchActionParam branchActionParam = new BranchActionParam();
        branchActionParam.setResource(dtxParas.getResource());
        branchActionParam.setTxCode(dtxParas.getSceneCode());
        branchActionParam.setBranchCode(dtxParas.getBranchCode());
        branchActionParam.setSeq(dtxParas.getSeq());
        branchActionParam.setBizId(dtxParas.getBizId());
        branchActionParam.setParasBytes(dtxParas.getParasBytes());
        // The byte payload is moved into the param and cleared on the message object before it is
        // serialized to JSON, so the paras string does not carry the bytes again.
        dtxParas.setParasBytes(null);
        branchActionParam.setParas(JsonUtils.getParasStr(dtxParas));
        branchActionParam.setLocalStatus(dtxParas.getLocalStatus());
        return branchActionParam;
    }

    /**
     * 分支注册
     * @param branchActionParam
     * @param xid
     * @param totalBranch
     * @param seq
     * @throws Exception
     */
    private void branchRegistry(BranchActionParam branchActionParam, String xid, int totalBranch, long seq) throws Exception{
        // Registration is skipped when a branch row already exists for this xid and seq.
        boolean registered = BranchDao.registered(xid, seq);
        if(!registered) {
            transCoordinatorService.proxyHandleBranch(ActionType.BRANCH_REGISTER, branchActionParam);
        }
        //分支注册完时状态置为一阶段成功
        if(totalBranch == BranchDao.getCount(xid) && !TCCDBLogger.hasTxCommited(xid)) {
            transCoordinatorService.proxyHandleTx(ActionType.TX_COMMIT,null);
        }
    }

    /**
     * 分支提交
     * @param branchActionParam
     * @param xid
     * @param seq
     * @throws Exception
     */
    private void branchCommit(BranchActionParam branchActionParam, String xid, long seq) throws Exception{
        // This makes commit idempotent per xid and seq, matching the registration check.
        boolean committed = BranchDao.committed(xid, seq);
        //分支未提交才进行提交
        if(!committed) {
            transCoordinatorService.proxyHandleBranch(ActionType.BRANCH_COMMIT, branchActionParam);
        }
    }

}
