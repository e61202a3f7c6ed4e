/*
 * Turns a throwable into its stack-trace text by delegating to ExceptionUtils. QueryHttpHandler
 * puts this text in the msg of a failed answer.
 */
package kd.bos.eye.util;

import kd.bos.util.ExceptionUtils;

/**
 * An exception as the text of its stack trace, for error answers (008's ExceptionUtils).
 */
public class ExceptionHandler {

	public static String getExceptionStackTrace(Throwable e) {
		return ExceptionUtils.getExceptionStackTraceMessage(e);
	}
}
