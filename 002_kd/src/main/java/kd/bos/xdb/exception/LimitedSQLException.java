/*
 * A KDException that carries an ErrorCode and passes the given message as the only argument for
 * that code's message.
 */
package kd.bos.xdb.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class LimitedSQLException extends KDException {
	private static final long serialVersionUID = 7359961902272330148L;

	public LimitedSQLException(ErrorCode errorCode, String message) {
		super(errorCode, new Object[]{message});
	}

}
