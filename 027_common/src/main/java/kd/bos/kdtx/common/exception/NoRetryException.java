/*
 * Unchecked kdtx exception built from a message, a message and cause, or an error constant with
 * its ErrorCode.
 */
package kd.bos.kdtx.common.exception;

public class NoRetryException extends KdtxException {
    public NoRetryException(String message,Throwable e){
        super(message,e);
    }
    public NoRetryException(String message){
        super(message);
    }

    public NoRetryException(DtxErrorCodeConstants constatns){
        super(constatns);
    }
}
