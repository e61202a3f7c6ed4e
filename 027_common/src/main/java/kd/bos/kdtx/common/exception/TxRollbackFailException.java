/*
 * Unchecked kdtx exception built from a message, a cause, both or neither. It never sets an
 * ErrorCode, so getErrorCode returns null.
 */
package kd.bos.kdtx.common.exception;

public class TxRollbackFailException extends KdtxException {
    public TxRollbackFailException() {
        super();
    }

    public TxRollbackFailException(String message, Throwable cause) {
        super(message, cause);
    }

    public TxRollbackFailException(String message) {
        super(message);
    }

    public TxRollbackFailException(Throwable cause) {
        super(cause);
    }
}
