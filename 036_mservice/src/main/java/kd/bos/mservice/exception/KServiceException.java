/*
 * Service-layer exception on top of KDException, built from an ErrorCode with message arguments,
 * optionally with a cause, or from a plain message.
 */
package kd.bos.mservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class KServiceException extends KDException {

	public KServiceException(ErrorCode errorCode, Object ... args) {
		super(errorCode, args);
	}
	
	public KServiceException(Throwable cause, ErrorCode errorCode, Object ... args) {
		super(cause, errorCode, args);
	}
	
	public KServiceException(String message) {
		super(message);
	}

}
