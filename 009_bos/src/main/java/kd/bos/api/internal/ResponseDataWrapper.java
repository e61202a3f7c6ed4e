/*
 * Turns a handler's result, or an error code and message, into the response body text that
 * MessageOutbound writes.
 */
package kd.bos.api.internal;

public interface ResponseDataWrapper {

	public String wrapSuccess(Object data);

	public String wrapError(String errorCode, String errorMessage);

}
