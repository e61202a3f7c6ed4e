/*
 * Base class for invokers: it holds the invoke type and retry count that subclasses set and
 * declares doInvoke for them to implement.
 */
package kd.bos.kdtx.common.invoke;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.dts.exception.ExceptionLogger;

public abstract class DtxInvoker {
    /**
     * 调用类型
     */
    protected InvokeType invokeType;
    /**
     * 失败重试次数
     */
    protected long retryTimes;

    /**
     * 执行调用
     */
    public abstract Object doInvoke(DtxParas dtxParas) throws Exception;

    /**
     * 失败重试次数减少
     */
    protected long retryCountDown(long retry) {
        // Logs the count before decrementing and returns it minus one, leaving the stop rule to
        // the caller; BranchInvoker stops once the result is below zero. The log entry is tagged
        // with BranchInvoker.class.
        ExceptionLogger.info(BranchInvoker.class, "KdtxMonitorLog invoke " + invokeType + " retry -- retry count: " + retry);
        return --retry;
    }

}
