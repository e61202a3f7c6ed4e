/*
 * Unchecked kdtx exception with the four plain RuntimeException constructor forms. It has no
 * constant constructor, so getErrorCode always returns null.
 */
package kd.bos.kdtx.common.exception;

public class TxCommitFailException extends KdtxException {
    public TxCommitFailException() {
        super();
    }

    public TxCommitFailException(String message, Throwable cause) {
        super(message, cause);
    }

    public TxCommitFailException(String message) {
        super(message);
    }

    public TxCommitFailException(Throwable cause) {
        super(cause);
    }
}
