package kd.bos.kdtx.common.exception.invoke;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * 业务方法体调用时的异常
 * 需要对业务方法体执行异常进行区分
 */
public class InvokeException extends KdtxException {

}
