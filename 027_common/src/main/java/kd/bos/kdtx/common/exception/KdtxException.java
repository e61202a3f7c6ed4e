/*
 * Unchecked base for the kdtx exceptions here. The constant-based constructors build the message
 * from a DtxErrorCodeConstants entry and also keep a matching ErrorCode.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.exception.ErrorCode;

public class KdtxException extends RuntimeException {
    /**
     * Set only by the two constant-based constructors; the others leave it null, so getErrorCode
     * may return null.
     */
    private ErrorCode errorCode;

    public KdtxException() {
        super();
    }

    public KdtxException(String message, Throwable cause) {
        super(message, cause);
    }

    public KdtxException(String message) {
        super(message);
    }

    public KdtxException(Throwable cause) {
        super(cause);
    }

    /**
     * The args fill the template through String.format: too few throw
     * MissingFormatArgumentException and extras are ignored. A call that passes only a constant
     * selects the next constructor instead of this one.
     */
    public KdtxException(DtxErrorCodeConstants constant, Object... args) {
        super(" [errorCode: " + constant.getErrorCode() + " , errorMessage: " + String.format(constant.getErrorMessage(), args) + "]");
        this.errorCode = DtxErrorCode.create(constant);
    }

    public KdtxException(DtxErrorCodeConstants constant) {
        super(" [errorCode: " + constant.getErrorCode() + " , errorMessage: " + constant.getErrorMessage() + "]");
        this.errorCode = DtxErrorCode.create(constant);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
