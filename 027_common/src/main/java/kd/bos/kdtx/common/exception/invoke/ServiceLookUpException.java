/*
 * Kdtx exception for a failed local service lookup; constructors pass the message and optional
 * cause to the superclass.
 */
package kd.bos.kdtx.common.exception.invoke;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * 查找本地服务时，未找到的错误
 *
 */
public class ServiceLookUpException extends KdtxException {

    public ServiceLookUpException(String msg) {
        super(msg);
    }

    public ServiceLookUpException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
