/*
 * Unchecked exception carrying an AuthErrorCode that callers and tests read through getErrorCode.
 */
package kd.bos.mservice.auth.exception;

/**
 * 认证鉴权异常, 带错误码
 */
public class AuthException extends RuntimeException {

	private static final long serialVersionUID = 2622917434781535522L;

	private final AuthErrorCode errorCode;

	public AuthException(AuthErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public AuthException(Throwable cause, AuthErrorCode errorCode) {
		// Takes the error code's own message as the exception message, so a null errorCode throws
		// NullPointerException here.
		this(cause, errorCode, errorCode.getMessage());
	}

	public AuthException(Throwable cause, AuthErrorCode errorCode, String message) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public AuthErrorCode getErrorCode() {
		return errorCode;
	}
}
