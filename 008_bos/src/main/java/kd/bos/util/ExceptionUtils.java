/*
 * Turns a Throwable into its full printed stack trace text, or logs it as a warning.
 */
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.logging.LogFactory;

/**
 * 异常工具
 */
public class ExceptionUtils {

	public static String getExceptionStackTraceMessage(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * 记录一个被吞掉的异常
	 */
	public static void parseException(Throwable e) {
		// Logged at warn with the throwable's message, which may be null, and the full stack.
		LogFactory.getLog(ExceptionUtils.class).warn(e.getMessage(), e);
	}
}
