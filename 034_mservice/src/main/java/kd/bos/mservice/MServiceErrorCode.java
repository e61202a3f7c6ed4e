/*
 * Builds this module's error codes; each id gets the "mservice." prefix and a bare "%s" message
 * that the code raising the error fills in.
 */
package kd.bos.mservice;

import kd.bos.exception.ErrorCode;

public class MServiceErrorCode {

	public static final String ERROR_CODE_PREFIX="mservice.";
    private final static ErrorCode mservice(String errorCode, String message) {
        return new ErrorCode(ERROR_CODE_PREFIX + errorCode, message);
    }
    
    
    
    public final static ErrorCode serviceNotDefineAppID = mservice("serviceNotDefineAppID", "%s");
    public final static ErrorCode serviceInvokeError = mservice("serviceInvokeError", "%s");
}
