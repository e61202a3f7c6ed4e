/*
 * Builds ErrorCode objects: the private factory prefixes codes with "bos.tcc.", so RETRYABLE_ERR
 * gets "bos.tcc.retryableErr"; the public one copies an enum constant unchanged.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.exception.ErrorCode;

public class DtxErrorCode {

    private static ErrorCode create(String code, String message) {
        return new ErrorCode("bos.tcc." + code, message);
    }

    public static ErrorCode create(DtxErrorCodeConstants code) {
        return new ErrorCode(code.getErrorCode(), code.getErrorMessage());
    }

    public static final ErrorCode RETRYABLE_ERR = create("retryableErr", "");

}
