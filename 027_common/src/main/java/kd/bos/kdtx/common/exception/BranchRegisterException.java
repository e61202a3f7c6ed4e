/*
 * Unchecked kdtx exception for branch registration; the constant constructor builds its message
 * from a DtxErrorCodeConstants entry and sets its ErrorCode.
 */
package kd.bos.kdtx.common.exception;

public class BranchRegisterException extends KdtxException {
    public BranchRegisterException(String message) {
        super(message);
    }

    public BranchRegisterException(String message, Throwable cause) {
        super(message, cause);
    }

    public BranchRegisterException(DtxErrorCodeConstants codeConstants) {
        super(codeConstants);
    }
}
