/*
 * Declares the remote operations of the distributed transaction service. begin starts a
 * transaction from an id, a scene code, business info, a registration flag and a serializer name.
 * Branches are then registered, singly or cascaded, and the transaction is committed or rolled
 * back, while branchReport forms a separate group. The management group retries or rolls back
 * transactions, returning a CompensateResponse with two lists of affected transactions, and reads
 * retry records, logs, scenes, business info and entries.
 */
package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.dto.TxInvokerAttachment;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.BusinessEntryInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.BusinessParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;

/**
 * @Description 远程调用用该接口
 *
 * 
 */
public interface DtxTxDispatchService {

    // ==================================== 分布式事务 1 ------ begin ====================================

    void begin(String xid, String sceneCode, TxBusinessInfo txBusinessInfo, boolean allowRegist, String serializer)
            throws Exception;

    /**
     * Unlike begin, commit and rollback take no xid argument, so everything they need apart from
     * the onlyInvoke flag must arrive through the attachment.
     */
    void commit(boolean onlyInvoke, TxInvokerAttachment attach) throws Exception;

    void rollback(boolean onlyInvoke, TxInvokerAttachment attach) throws Exception;

    void branchRegister(BranchActionParam actionParam) throws Exception;

    void setBusinessInfo(TxBusinessInfo txBusinessInfo) throws Exception;

    /**
     * 级联分支注册
     */
    void registerCascadeBranch(BranchActionParam actionParam) throws Exception;

    // ==================================== 分布式事务 1 ------ end ====================================

    // ==================================== 分布式事务 2 ------ begin ====================================

    void branchReport(BranchActionParam actionParam) throws Exception;

    // ==================================== 分布式事务 2 ------ end ====================================

    // ==================================== 事务中心管理 ------ begin ====================================

    CompensateResponse manuallyRetry(List<Map<String, String>> xidParam);

    /**
     * Takes plain transaction ids, unlike manuallyRetry, which takes one string map per
     * transaction.
     */
    CompensateResponse prepareTimeoutRollback(List<String> xidParam);

    List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam param);

    List<TxLogInfo> listTxLog(ListTxLogParam param);

    List<TxSceneInfo> queryTxSceneInfo();

    /**
     * Scenes are written through this single call for both new and existing items, then read back
     * as a list or singly by id.
     */
    void insertOrUpdateTxSceneInfo(TxSceneInfo item);

    TxSceneInfo getTxSceneInfoById(String id);

    List<TxBusinessInfo> queryTxBusinessInfo(String txId, List<String> branchIds);

    List<BusinessEntryInfo> queryBusinessEntry(BusinessParam businessParam);

    void unlockBusinessOrder(String param);

    /**
     * 获取当前事务的相关但不同分支的事务日志信息
     */
    Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String txId);

    // ==================================== 事务中心管理 ------ end ====================================

}
