/*
 * Checked exception raised while writing SQL text, with or without an underlying cause.
 */
package kd.bos.ksql.formater;

/**
 * A statement tree the formatter cannot write.
 */
public class FormaterException extends Exception {
	private static final long serialVersionUID = 1L;

	public FormaterException(String message) {
		super(message);
	}

	public FormaterException(String message, Throwable cause) {
		super(message, cause);
	}
}
