/*
 * Unchecked, so formatters can throw it through methods that declare no exceptions.
 */
package kd.bos.ksql.exception;

/**
 * A construct the target database's formatter cannot write.
 */
public class NotSupportedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotSupportedException(String message) {
		super(message);
	}
}
