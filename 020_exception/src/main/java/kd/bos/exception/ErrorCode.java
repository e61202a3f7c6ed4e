/*
 * Pairs a code with message text. getMessage returns that text directly, or, for codes built by
 * of, looks it up in a bundle on every call with the text as the default.
 */
package kd.bos.exception;

import java.io.Serializable;

import kd.bos.bundle.Resources;

/**
 * 错误码：编码加错误信息（可带 %s 等格式占位）
 */
public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;
    /**
     * Set only by {@link #of}: the message is then read from this bundle key each time, in the
     * current language, with the message as default text.
     */
    private String project;
    private String key;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 错误信息取自多语言资源 project/key，取不到时用 desc
     */
    public static ErrorCode of(String code, String project, String key, String desc) {
        ErrorCode errorCode = new ErrorCode(code, desc);
        errorCode.project = project;
        errorCode.key = key;
        return errorCode;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        // A null key means the plain constructor made this code, so the fixed message is returned
        // without any bundle lookup.
        if (key == null) {
            return message;
        }
        return Resources.get(project, key, message);
    }
}
