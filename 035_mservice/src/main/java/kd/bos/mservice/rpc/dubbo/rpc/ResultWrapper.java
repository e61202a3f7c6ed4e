package kd.bos.mservice.rpc.dubbo.rpc;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * An RPC call's result together with the invoke context it came back with.
 */
public class ResultWrapper {
    private final Object result;
    private final KDInvokeContext invokeContext;

    public ResultWrapper(Object result, KDInvokeContext invokeContext) {
        this.result = result;
        this.invokeContext = invokeContext;
    }

    public KDInvokeContext getInvokeContext() {
        return invokeContext;
    }
}
