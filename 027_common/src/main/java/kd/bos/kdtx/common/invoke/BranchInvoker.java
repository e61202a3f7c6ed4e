/*
 * Sends one branch step of a distributed transaction (prepare, commit or rollback) to a branch
 * dispatch service and retries calls that fail. doInvoke copies DtxParas into a BranchInvokerParam
 * once. On each attempt it looks up a DispatchService, builds the target ServiceFactory class name
 * from the cloud and app ids, and calls branchDispatch with the step name. A NoRetryException
 * found two causes deep ends the call at once. Other failures count down through
 * DtxInvoker.retryCountDown; once the count falls below zero, the last error is thrown wrapped in
 * KdtxException.
 */
package kd.bos.kdtx.common.invoke;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.exception.invoke.ServiceLookUpException;
import kd.bos.mservice.rpc.dubbo.debug.LocalDebugProxy;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class BranchInvoker extends DtxInvoker {

    /**
     * A lazily created dispatch implementation shared by all instances; it is used only in MQ run
     * mode.
     */
    private static DispatchService branchDispatchServiceImpl;

    /**
     * 构造方法
     *
     * @param invokerType 子事物类型 prepare,commit,rollback
     * @param retryTimes 重试次数
     */
    public BranchInvoker(InvokeType invokerType, long retryTimes) {
        assertBranchInvokeType(invokerType);
        this.invokeType = invokerType;
        this.retryTimes = retryTimes;
    }

    @Override
    public Object doInvoke(DtxParas dtxParas) throws Exception {
        assertTCCParasNull(dtxParas);
        Object result = null;
        Exception cause = null;
        ExceptionLogger.info(BranchInvoker.class, "KdtxMonitorLog ready to invoke " + invokeType);
        // A local copy, so each doInvoke starts from the full count. With retryTimes 2, successive
        // failures leave 1, 0 and then -1, so at most three attempts are made before giving up.
        long retry = retryTimes;
        String cloudId = dtxParas.getCloudId();
        String appId = dtxParas.getAppId();
        String resource = dtxParas.getResource();
        BranchInvokerParam branchInvokerParam = assembleBranchTransferParam(dtxParas);
        while (true) {
            try {
                // The lookup sits inside the loop, so a lookup failure is retried just like a
                // failed call.
                DispatchService dtxBranchDispatchService = branchServiceLookup(appId);
                String factory;
                // When both ids are empty, the platform factory is used; otherwise the name is
                // formatted from the two ids, e.g. cloud c1 and app app1 give
                // kd.c1.app1.servicehelper.ServiceFactory.
                if (StringUtils.isEmpty(cloudId) && StringUtils.isEmpty(appId)) {
                    factory =  "kd.bos.service.ServiceFactory";
                } else {
                    factory =  String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, appId);
                }
                switch (invokeType) {
                    case PREPARE:
                        // Every case calls the same SDK dispatch entry with its step name, passing
                        // the target factory, the resource and a one-element argument array that
                        // holds the branch param.
                        result = dtxBranchDispatchService.invoke("kd.bos.kdtx.sdk.service.ServiceFactory", "branchDispatch", "prepare", new Object[]{factory, resource, new Object[]{branchInvokerParam}});
                        break;
                    case BRANCH_COMMIT:
                        result = dtxBranchDispatchService.invoke("kd.bos.kdtx.sdk.service.ServiceFactory", "branchDispatch", "commit", new Object[]{factory, resource, new Object[]{branchInvokerParam}});
                        break;
                    case BRANCH_ROLLBACK:
                        result = dtxBranchDispatchService.invoke("kd.bos.kdtx.sdk.service.ServiceFactory", "branchDispatch", "rollback", new Object[]{factory, resource, new Object[]{branchInvokerParam}});
                        break;
                    // A type that is not one of these three leaves result null, and null is
                    // returned.
                    default:
                        break;
                }
                // Clears the error saved from an earlier failed attempt, so a later success
                // returns its result instead of throwing.
                cause = null;
            } catch (Exception e) {
                // Only the cause's cause is checked; a NoRetryException at that depth is rethrown
                // at once, with no retries.
                if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof NoRetryException) {
                    ExceptionLogger.error(BranchInvoker.class, "KdtxMonitorLog branch invoke TCCNoRetryException", e);
                    throw new KdtxException(e);
                }
                ExceptionLogger.error(BranchInvoker.class, "KdtxMonitorLog invoke " + invokeType + " exception -- exception message: " + e.getMessage() + " tccParas" + JSONUtils.toString(dtxParas) + " xid: " + KdtxRequestContext.get().getXid() + " ready to retry..", e);
                cause = e;
                // Continues while the decremented count is zero or more; otherwise control falls
                // through and the saved cause is thrown.
                retry = retryCountDown(retry);
                if (retry >= 0) {
                    continue;
                }
            }
            if (cause != null) {
                ExceptionLogger.error(BranchInvoker.class, "KdtxMonitorLog branch invoke " + invokeType + " retry ran out", cause);
                throw new KdtxException(cause);
            }
            return result;
        }
    }


    private static DispatchService branchServiceLookup(String appId) {
        DispatchService service = null;
        // In MQ run mode, the implementation class is loaded by name and wrapped by
        // LocalDebugProxy; otherwise the service is looked up by the service app id that
        // corresponds to appId.
        if (DtxConfig.canRunMqMode(DtxContext.getRunMqModel())) {
            try {
                if (branchDispatchServiceImpl == null) {
                    branchDispatchServiceImpl = (DispatchService) Class.forName("kd.bos.service.DispatchServiceImpl").newInstance();
                }
                service = (DispatchService) LocalDebugProxy.debugProxy(DispatchService.class, branchDispatchServiceImpl);
            } catch (Exception e) {
                throw new ServiceLookUpException("TxInvoker lookup DtxBranchDispatchService impl fail:", e);
            }
        } else {
            String serviceAppId = ServiceLookup.getServiceAppId(appId);
            service = ServiceLookup.lookup(DispatchService.class, serviceAppId);
        }
        return service;
    }

    /**
     * Copies the attachment, param type, param string, serialized bytes and last return into the
     * object sent to the branch.
     */
    public static BranchInvokerParam assembleBranchTransferParam(DtxParas dtxParas) {
        BranchInvokerParam branchInvokerParam = new BranchInvokerParam();
        branchInvokerParam.setAttachment(dtxParas.getAttachment());
        branchInvokerParam.setParamType(dtxParas.getParamType());
        branchInvokerParam.setParamStr(dtxParas.getParam());
        branchInvokerParam.setParasBytes(dtxParas.getParasBytes());
        branchInvokerParam.setLastReturn(dtxParas.getLastReturn());
        return branchInvokerParam;
    }


    private void assertBranchInvokeType(InvokeType invokeType) {
        if (!InvokeType.isBranchType(invokeType)) {
            throw new KdtxException("invoke type invalid tccInvokerType: " + invokeType);
        }
    }


    private void assertTCCParasNull(DtxParas dtxParas) {
        if (dtxParas == null) {
            throw new KdtxException("tccParas can not be null !");
        }
    }

}
