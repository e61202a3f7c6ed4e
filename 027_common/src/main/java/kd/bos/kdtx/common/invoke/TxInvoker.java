/*
 * Sends one kind of distributed-transaction call, fixed when the invoker is built, to a
 * DtxTxDispatchService. The call can begin a transaction, set business info, register a branch or
 * cascade branch, report a branch, commit or roll back. doInvoke builds the arguments from the
 * DtxParas it is given or from the thread's DtxContext and KdtxRequestContext, then retries failed
 * calls with a counter seeded from the configured retry count. serviceLookup returns either an
 * in-process implementation, loaded by class name and cached in a static field, or a remote
 * reference found through ServiceLookup. Callback info is stored per xid in the shared
 * callbackCache and removed when commit or rollback sends it, so only the first such call for an
 * xid carries it.
 */
package kd.bos.kdtx.common.invoke;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.dto.TxInvokerAttachment;
import kd.bos.kdtx.common.entity.CallbackInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.exception.BranchRegisterException;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.common.exception.TxRollbackFailException;
import kd.bos.kdtx.common.exception.invoke.ServiceLookUpException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.mservice.rpc.dubbo.debug.LocalDebugProxy;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.JSONUtils;

/**
 * 调用支持类，如参与者注册，子事务注册，事务提交，回滚等
 * 
 *
 */
public class TxInvoker extends DtxInvoker {

    /**
     * Created on the first in-process lookup and reused by every later one.
     */
    private static DtxTxDispatchService dtxTxDispatchServiceImpl;

    private static boolean clientRegistered;
    // key: xid value:CallbackInfo
    public static final Map<String, CallbackInfo> callbackCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * assertTxInvokeType rejects any type that InvokeType.isTxType does not accept; retryTimes
     * seeds the retry counter in doInvoke.
     */
    public TxInvoker(InvokeType invokeType, long retryTimes) {
        assertTxInvokeType(invokeType);
        this.invokeType = invokeType;
        this.retryTimes = retryTimes;
    }

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        // Only BRANCH_REGISTER is checked for a null dtxParas here.
        assertTCCParasNull(dtxParas);

        ExceptionLogger.info(TxInvoker.class, "KdtxMonitorLog ready to invoke " + invokeType);

        // After each retryable failure the counter goes through retryCountDown, and the loop
        // repeats while the result is zero or more; the do-while always makes a first attempt.
        long retry = retryTimes;
        Exception cause = null;
        do {
            try {
                // The service is looked up inside the loop, so every retry fetches it again; a
                // failure on the in-process path becomes ServiceLookUpException, which is rethrown
                // below without a retry.
                DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());

                BranchActionParam param = new BranchActionParam();
                switch (invokeType) {
                    case TX_BEGIN:
                        // 调用方设置业务信息
                        TxBusinessInfo info = new TxBusinessInfo(DtxContext.getBusinessIds(),
                            DtxContext.getBusinessType());
                        // A missing route is sent as an empty string.
                        String dbRoute = DtxContext.getDbRoute() == null ? "" : DtxContext.getDbRoute();
                        dtxTxDispatchService.begin(DtxContext.getTxCode(), DtxContext.getTxType(), info,
                            DtxContext.getRunMqModel(), dbRoute);
                        break;
                    case SET_BUSINESS_INFO:
                        // 调用方设置业务信息
                        info = new TxBusinessInfo(DtxContext.getBusinessIds(), DtxContext.getBusinessType());
                        dtxTxDispatchService.setBusinessInfo(info);
                        break;
                    case BRANCH_REGISTER:
                        param.setResource(dtxParas.getResource());
                        param.setTxCode(dtxParas.getSceneCode());
                        param.setBranchCode(dtxParas.getBranchCode());
                        param.setSeq(dtxParas.getSeq());
                        param.setBizId(dtxParas.getBizId());
                        param.setXid(dtxParas.getXid());
                        param.setParasBytes(dtxParas.getParasBytes());
                        // The bytes move into param and are cleared on the caller's dtxParas
                        // before its string form is built, so the caller's object has no bytes
                        // after this call.
                        dtxParas.setParasBytes(null);
                        param.setParas(JsonUtils.getParasStr(dtxParas));
                        dtxTxDispatchService.branchRegister(param);
                        break;
                    case CASCADE_BRANCH_REGISTER:
                        param.setResource(dtxParas.getResource());
                        // Unlike BRANCH_REGISTER, the string form here is built while dtxParas
                        // still holds its bytes, and those bytes are not cleared.
                        param.setParas(JsonUtils.getParasStr(dtxParas));
                        param.setTxCode(dtxParas.getSceneCode());
                        param.setBranchCode(dtxParas.getBranchCode());
                        param.setSeq(dtxParas.getSeq());
                        param.setBizId(dtxParas.getBizId());
                        param.setXid(dtxParas.getXid());
                        param.setParentBranchId(dtxParas.getParentBranchId());
                        param.setCascadeSeq(dtxParas.getCascadeSeq());
                        param.setParasBytes(dtxParas.getParasBytes());
                        dtxTxDispatchService.registerCascadeBranch(param);
                        break;
                    case BRANCH_REPORT:
                        // If the report call itself fails, the failure is logged as a warning and
                        // swallowed, so BRANCH_REPORT neither retries nor throws from the dispatch
                        // call.
                        try {
                            param.setBranchPrepareRet(dtxParas.getPrepareRet());
                            param.setBranchPrepareException(dtxParas.getPrepareException());
                            dtxTxDispatchService.branchReport(param);
                        } catch (Exception e) {
                            ExceptionLogger.warn(TxInvoker.class,
                                    "KdtxMonitorLog -- branch report fail! branchId:  " + KdtxRequestContext.get().getXid() + " param: " + JSONUtils.toString(param));
                        }
                        break;
                    case TX_COMMIT:
                        // assembleAttachment removes the xid's callback info from callbackCache,
                        // so a retry of this same commit or rollback sends no callback info.
                        dtxTxDispatchService.commit(DtxContext.getAsyncCommit(), assembleAttachment());
                        break;
                    case TX_ROLLBACK:
                        dtxTxDispatchService.rollback(DtxContext.getAsyncRollback(), assembleAttachment());
                        break;
                    default:
                        break;
                }
                // Reaching this line means the call returned; clearing cause and breaking ends the
                // loop as a success.
                cause = null;
                break;
            } catch (Exception e) {
                ExceptionLogger.error(TxInvoker.class, "KdtxMonitorLog invoke " + invokeType + " exception" + " -- exception message: " + e.getMessage() + " tccParas" + JSONUtils.toString(dtxParas) + " xid: "
                        + KdtxRequestContext.get().getXid() + " ready to retry..",
                        e);
                // Lookup failures end the call at once without using any retries.
                if (e instanceof ServiceLookUpException) {
                    throw e;
                }

                // A commit or rollback failure, thrown directly or wrapped one level, is logged
                // above and then swallowed: doInvoke returns null with no retry and no exception.
                if (e instanceof TxCommitFailException || e instanceof TxRollbackFailException
                    || e.getCause() instanceof TxCommitFailException || e.getCause()instanceof TxRollbackFailException) {
                    return null;
                }

                // A begin failure, thrown directly or found as the cause, is rethrown unchanged.
                if ((e.getCause() instanceof TxBeginException) || (e instanceof TxBeginException)) {
                    throw e;
                }

                // A branch-register failure found as the cause is wrapped in KdtxException with no
                // retry; a BranchRegisterException thrown directly goes on to the retry path.
                if (e.getCause() instanceof BranchRegisterException) {
                    ExceptionLogger.error(TxInvoker.class, "KdtxMonitorLog tx Branch Register Exception.", e);
                    throw new KdtxException(e);
                }

                // Any other exception is kept as the latest cause and uses up one step of the
                // counter.
                cause = e;
                retry = retryCountDown(retry);
            }
        } while (retry >= 0);
        // cause is non-null only when the loop ended because the counter ran out; the last
        // exception is then wrapped in KdtxException.
        if (cause != null) {
            ExceptionLogger.error(TxInvoker.class, "KdtxMonitorLog tx invoke " + invokeType + " retry ran out", cause);
            throw new KdtxException(cause);
        }
        return null;
    }

    /**
     * 在内存模式，dtx的代码内部调用事务服务实现，不使用rpc发布服务。 在rpc模式，dtx的代码外部调用事务服务实现，使用rpc引用服务。
     * 
     * @param appId
     * @return
     */
    private static DtxTxDispatchService serviceLookup(String appId) {
        DtxTxDispatchService service = null;
        // 利用事务服务实现类
        if (DtxConfig.canRunMqMode(DtxContext.getRunMqModel())) {
            try {
                // The implementation is created once by reflection with its no-argument
                // constructor, but the LocalDebugProxy wrapper is made anew on every lookup.
                if (dtxTxDispatchServiceImpl == null) {
                    dtxTxDispatchServiceImpl = (DtxTxDispatchService)Class
                        .forName("kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl").newInstance();
                }
                service =
                    (DtxTxDispatchService)LocalDebugProxy.debugProxy(DtxTxDispatchService.class,
                        dtxTxDispatchServiceImpl);
            }
            catch (Exception e) {
                // Any failure to load, instantiate or wrap the implementation becomes
                // ServiceLookUpException, which doInvoke rethrows without a retry.
                throw new ServiceLookUpException("TxInvoker lookup DtxTxDispatchService impl fail:", e);
            }
        } else {
            // Finds the app that hosts the service for appId, then looks up the remote reference
            // there.
            String serviceAppId = ServiceLookup.getServiceAppId(appId);
            service = ServiceLookup.lookup(DtxTxDispatchService.class, serviceAppId);
        }
        return service;
    }

    private void assertTxInvokeType(InvokeType invokeType) {
        if (!InvokeType.isTxType(invokeType)) {
            throw new KdtxException("invoke type invalid tccInvokeType: " + this.invokeType);
        }
    }

    private void assertTCCParasNull(DtxParas dtxParas) {
        if (InvokeType.BRANCH_REGISTER == this.invokeType && dtxParas == null) {
            throw new KdtxException("tccParas can not be null when register a branch!");
        }
    }
    
    /**
     * Removes the current xid's callback info from the cache rather than just reading it; if
     * nothing is stored, the attachment's callback info is null.
     */
    private TxInvokerAttachment assembleAttachment() {
        TxInvokerAttachment txInvokerAttachment = new TxInvokerAttachment();
        txInvokerAttachment.setCallbackInfo(callbackCache.remove(KdtxRequestContext.get().getXid()));
        return txInvokerAttachment;
    }
}
