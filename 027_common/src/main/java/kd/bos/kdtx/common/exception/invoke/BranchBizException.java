/*
 * Wraps an exception thrown by invoked user code under one fixed KDTX error code and reports
 * exactly the message given to its constructor. The static helpers walk a cause chain to the
 * nearest BranchBizException and render the stack trace of the exception it wraps.
 */
package kd.bos.kdtx.common.exception.invoke;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ExceptionUtils;

/**
 * 对于 invoke 用户代码抛出的异常,包装为这个异常, 并设置好其中的错误信息
 */
public class BranchBizException extends KDException {
    private static final ErrorCode errorCode = new ErrorCode("KDTX",
            "KDTX Branch Invoke Biz Exception");
    private String message;

    public BranchBizException(String msg, Throwable cause) {
        super(errorCode, msg, cause);
        message = msg;
    }

    @Override
    public String getMessage() {
        return message;
    }


    public static String extractBizExceptionStack(Exception e) {
        Throwable throwable = getBizException(e);
        // With a wrapper found, its cause (the user's exception) is printed; without one, e itself
        // is printed.
        Exception target = throwable == null ? e : (Exception) throwable.getCause();
        String stackTrace = ExceptionUtils.getExceptionStackTraceMessage(target);
        // Keeps at most 999 characters, so a 1,500-character trace is cut to its first 999.
        String stack = stackTrace.substring(0, Math.min(999, stackTrace.length()));
        return stack;
    }

    /**
     * 沿 cause 链查找 BranchBizException，未找到时返回 null
     */
    public static Throwable getBizException(Throwable e) {
        if (e instanceof BranchBizException) {
            return e;
        }
        Throwable cause = e.getCause();
        if (cause != null) {
            if (cause instanceof BranchBizException) {
                return cause;
            } else {
                return getBizException(cause);
            }
        }
        // cause is null here, so a chain without the wrapper yields null.
        return cause;
    }
}
