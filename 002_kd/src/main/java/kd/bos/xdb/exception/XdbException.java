/*
 * Unchecked exception that can carry a message, a cause, or both, so callers need not declare it.
 */
package kd.bos.xdb.exception;

/**
 * The unchecked failure of xdb; ExceptionUtil.wrap makes one from any cause.
 */
public class XdbException extends RuntimeException {

	private static final long serialVersionUID = 5071938146329861027L;

	public XdbException(String message) {
		super(message);
	}

	public XdbException(Throwable cause) {
		super(cause);
	}

	public XdbException(String message, Throwable cause) {
		super(message, cause);
	}
}
