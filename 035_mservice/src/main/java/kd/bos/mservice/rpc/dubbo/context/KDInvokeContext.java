package kd.bos.mservice.rpc.dubbo.context;

import java.io.Serializable;

import kd.bos.response.ResponseHeader;

/**
 * The context an RPC call carries between consumer and provider; the provider puts its response
 * header in it for the consumer.
 */
public class KDInvokeContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private ResponseHeader resHeader;

    public ResponseHeader getResHeader() {
        return resHeader;
    }

    public void setResHeader(ResponseHeader resHeader) {
        this.resHeader = resHeader;
    }
}
