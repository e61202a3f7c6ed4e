/*
 * Exception type for a job that exceeds its running time limit, declared by JobSession.commit next
 * to CommitTimeoutException. Each constructor forwards its arguments unchanged to the matching
 * AlgoException constructor, which decides how message and args are combined.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class RunningTimeoutException extends AlgoException {
    private static final long serialVersionUID = 1530067685574681096L;

    @SdkInternal
    public RunningTimeoutException() {
        super();
    }

    @SdkInternal
    public RunningTimeoutException(String message, Object... args) {
        super(message, args);
    }

    @SdkInternal
    public RunningTimeoutException(String message, Throwable cause, Object... args) {
        super(message, cause, args);
    }

    @SdkInternal
    public RunningTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    @SdkInternal
    public RunningTimeoutException(String message) {
        super(message);
    }

    @SdkInternal
    public RunningTimeoutException(Throwable cause) {
        super(cause);
    }

}
