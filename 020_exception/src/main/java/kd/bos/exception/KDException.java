/*
 * An unchecked exception holding an ErrorCode and its arguments. The message is not stored but
 * formatted from both on every getMessage call.
 */
package kd.bos.exception;

/**
 * 平台异常：错误码加格式化参数。错误信息按当前语种用参数格式化错误码的信息。
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    /**
     * The message becomes the only argument of {@link BosErrorCode#bOS}.
     */
    public KDException(String message) {
        this(BosErrorCode.bOS, message);
    }

    /**
     * A Throwable as the last argument becomes the cause, e.g.
     * {@code new KDException(code, e.getMessage(), e)}.
     */
    public KDException(ErrorCode errorCode, Object... args) {
        // Example: (code, "x", e) gives cause e, while args stay {"x", e} with the Throwable still
        // among them. With null or empty args there is no cause.
        this(args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getMessage() {
        // Formatted per call, so bundle-backed codes follow whatever language is current when the
        // message is read.
        return KDExceptionKit.formatErrorMessage(errorCode, args);
    }
}
