/*
 * Picks the invoker class for an InvokeType. Transaction-level calls get a TxInvoker, while
 * prepare, branch commit or rollback and manual compensation get a BranchInvoker. Each invoker
 * gets the retry count DtxConfig holds for its type, and a new one is made on every call.
 */
package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.BranchInvoker;
import kd.bos.kdtx.common.invoke.DtxInvoker;
import kd.bos.kdtx.common.invoke.TxInvoker;

/**
 * invoke工厂类
 * 
 *
 */
public class InvokerFactory {

    /**
     * 获取 tcc invoker
     * @param invokeType
     * @return
     */
    public static DtxInvoker getTCCInvoker(InvokeType invokeType) {
        // InvokeType.assertInvokeType validates the type first; any type not named in the cases
        // below still ends in KdtxException.
        InvokeType.assertInvokeType(invokeType);
        switch (invokeType) {
            case TX_BEGIN:
            case SET_BUSINESS_INFO:
            case BRANCH_REGISTER:
            case BRANCH_REPORT:    
            case TX_COMMIT:
            case TX_ROLLBACK:
            case CASCADE_BRANCH_REGISTER:
                // These seven types match the cases that TxInvoker.doInvoke dispatches.
                return new TxInvoker(invokeType, DtxConfig.getRetriesByType(invokeType));
            case PREPARE:
            case BRANCH_COMMIT:
            case BRANCH_ROLLBACK:
            case MANUAL_COMPENSATE:
                return new BranchInvoker(invokeType, DtxConfig.getRetriesByType(invokeType));
            default:
                throw new KdtxException("invokeType invalid: invokeType" + invokeType);
        }
    }
}
