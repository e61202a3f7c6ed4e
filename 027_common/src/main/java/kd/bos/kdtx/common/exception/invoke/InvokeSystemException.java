package kd.bos.kdtx.common.exception.invoke;

/**
 * 本次分支事务调用时，框架执行异常
 */
public class InvokeSystemException extends InvokeException{

}
