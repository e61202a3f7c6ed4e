/*
 * An unchecked exception built from a message alone, with no cause or fields.
 */
package kd.bos.xdb.exception;

public class UnsupportedStatementException extends RuntimeException {
	private static final long serialVersionUID = 7288384163557428751L;

	public UnsupportedStatementException(String msg) {
		super(msg);
	}
}
