/*
 * AlgoException subtype for commit timeouts, whose constructors pass their arguments unchanged to
 * AlgoException.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class CommitTimeoutException extends AlgoException {
    /**
     * An explicit serialVersionUID keeps the serialized form from depending on a computed class
     * hash.
     */
    private static final long serialVersionUID = 1530067685574681096L;

    @SdkInternal
    public CommitTimeoutException() {
    }

    @SdkInternal
    public CommitTimeoutException(String message, Object... args) {
        super(message, args);
    }

    @SdkInternal
    public CommitTimeoutException(String message, Throwable cause, Object... args) {
        super(message, cause, args);
    }

    @SdkInternal
    public CommitTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    @SdkInternal
    public CommitTimeoutException(String message) {
        super(message);
    }

    @SdkInternal
    public CommitTimeoutException(Throwable cause) {
        super(cause);
    }

}
