/*
 * An unchecked exception that carries no message or cause of its own.
 */
package kd.bos.xdb.util;

public class RingListElementFullException extends RuntimeException {

	private static final long serialVersionUID = -6688039206229345403L;

}
