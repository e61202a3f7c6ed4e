/*
 * Turns either a Dubbo Result or a plain return value into an RpcResult, and keeps the
 * KDInvokeContext in a field of its own.
 */
package kd.bos.mservice.rpc.dubbo.rpc;

import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcResult;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * An RPC call's result together with the invoke context it came back with. Over Dubbo a
 * provider's context goes back to the consumer with the result (RpcResult.setInvokeContext).
 */
public class ResultWrapper extends RpcResult {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Java serialization of the wrapper drops it; only the context handed to
     * setInvokeContext can travel with the result.
     */
    private final transient KDInvokeContext invokeContext;

    public ResultWrapper(Object result, KDInvokeContext invokeContext) {
        this.invokeContext = invokeContext;
        // A Result is unpacked so that its value, exception and attachments are copied, rather
        // than nesting one result inside another.
        if (result instanceof Result) {
            Result r = (Result) result;
            setValue(r.getValue());
            setException(r.getException());
            setAttachments(r.getAttachments());
        } else {
            setValue(result);
        }
        // a provider's result takes its context back; one received from a provider keeps the provider's
        if (invokeContext != null && !(result instanceof DecodeableRpcResult)) {
            setInvokeContext(invokeContext);
        }
    }

    /**
     * Returns the context given to the constructor, even for a decoded provider result whose own
     * context was left in place.
     */
    public KDInvokeContext getInvokeContext() {
        return invokeContext;
    }
}
