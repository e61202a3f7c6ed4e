/*
 * Unchecked wrapper around the exception that made an idempotent-check rerun fail.
 */
package kd.bos.kdtx.common.idemponent.exception;

/**
 * 重试幂等异常
 */
public class RetryIdempotentException extends RuntimeException {

    public RetryIdempotentException(Exception cause) {
        super(cause);
    }
}
