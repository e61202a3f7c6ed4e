/*
 * Extends the platform KDException under the same simple name, so a class's imports decide which
 * of the two it gets.
 */
package kd.bos.eye.api.log;

import kd.bos.exception.BosErrorCode;

/**
 * The console's own failure: the platform exception with the plain message as its text.
 */
public class KDException extends kd.bos.exception.KDException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause) {
        // String.valueOf turns a null cause message into the text null instead of passing null on.
        super(cause, BosErrorCode.bOS, String.valueOf(cause.getMessage()));
    }

    public KDException(String message, Throwable cause) {
        super(cause, BosErrorCode.bOS, message);
    }
}
