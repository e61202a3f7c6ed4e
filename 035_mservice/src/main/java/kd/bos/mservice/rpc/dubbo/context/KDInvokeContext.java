/*
 * Holds the per-call state as plain fields, each with a setter, and has no logic; nothing here
 * decides which side fills a field. ResultWrapper carries an instance back alongside a result.
 */
package kd.bos.mservice.rpc.dubbo.context;

import java.io.Serializable;
import java.util.Map;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.response.ResponseHeader;

/**
 * The context an RPC call carries between consumer and provider: the caller's request and kdtx
 * contexts, data codec, transaction flag and entity DB routes; the provider puts its node status,
 * response header and kdtx context in it for the consumer.
 */
public class KDInvokeContext implements Serializable {
    /**
     * Kept fixed so that the serializing and the deserializing ends of a call agree on the class
     * version while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until setRequestContext is called; the getter returns the stored reference as it is.
     */
    private RequestContext requestContext;
    private KdtxRequestContext kdtxRequestContext;
    private String dataCodecType;
    /**
     * A primitive, so it reads false until a caller sets it.
     */
    private boolean callerHasTransaction;
    /**
     * Stores the caller's map reference as given, so later changes to that map show through the
     * getter.
     */
    private Map<String, String> entityDBRouteMap;
    /** the provider node's kd.bos.mservice.monitor.MserviceStatus */
    private Object status;
    private ResponseHeader resHeader;

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public KdtxRequestContext getKdtxRequestContext() {
        return kdtxRequestContext;
    }

    public void setKdtxRequestContext(KdtxRequestContext kdtxRequestContext) {
        this.kdtxRequestContext = kdtxRequestContext;
    }

    public String getDataCodecType() {
        return dataCodecType;
    }

    public void setDataCodecType(String dataCodecType) {
        this.dataCodecType = dataCodecType;
    }

    public boolean isCallerHasTransaction() {
        return callerHasTransaction;
    }

    public void setCallerHasTransaction(boolean callerHasTransaction) {
        this.callerHasTransaction = callerHasTransaction;
    }

    public Map<String, String> getEntityDBRouteMap() {
        return entityDBRouteMap;
    }

    public void setEntityDBRouteMap(Map<String, String> entityDBRouteMap) {
        this.entityDBRouteMap = entityDBRouteMap;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    public ResponseHeader getResHeader() {
        return resHeader;
    }

    public void setResHeader(ResponseHeader resHeader) {
        this.resHeader = resHeader;
    }
}
