/*
 * Checked exception for failed KSQL translation; it carries only a message and the underlying
 * cause.
 */
package kd.bos.ksql.exception;

/**
 * KSQL text that could not be parsed or formatted for the target database.
 */
public class SqlTranslateException extends Exception {
	private static final long serialVersionUID = 1L;

	public SqlTranslateException(String message, Throwable cause) {
		super(message, cause);
	}
}
