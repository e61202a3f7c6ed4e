/*
 * An unchecked exception with a message only; it has no cause constructor.
 */
package kd.bos.xdb.exception;

public class UncorrectSQLException extends RuntimeException {

	private static final long serialVersionUID = 78374893444387310L;

	public UncorrectSQLException(String message) {
		super(message);
	}
}
