package kd.bos.kdtx.common.exception.invoke;

/**
 * 本次RPC调用业务方法体时的异常
 */
public class InvokeBizException extends InvokeException{

}
