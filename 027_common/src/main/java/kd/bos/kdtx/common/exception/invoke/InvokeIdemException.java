package kd.bos.kdtx.common.exception.invoke;

/**
 * 本次RPC调用时发生幂等错误
 */
public class InvokeIdemException extends InvokeException {
}
