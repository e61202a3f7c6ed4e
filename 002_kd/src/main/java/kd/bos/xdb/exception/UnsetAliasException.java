/*
 * An unchecked exception that carries just a message and nothing else.
 */
package kd.bos.xdb.exception;

public class UnsetAliasException extends RuntimeException {
	private static final long serialVersionUID = 2098330319855863988L;

	public UnsetAliasException(String msg) {
		super(msg);
	}
}
