/*
 * Hands out Log objects that forward every call to an slf4j Logger named after the given class or
 * string. A new wrapper is made per call, while slf4j decides whether the underlying loggers are
 * shared.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 取日志对象; 日志经 slf4j 输出
 */
public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return new Slf4jLog(LoggerFactory.getLogger(clazz));
	}

	public static Log getLog(String name) {
		return new Slf4jLog(LoggerFactory.getLogger(name));
	}

	/**
	 * Each method maps one-to-one onto the Logger method of the same level.
	 */
	private static final class Slf4jLog implements Log {
		private final Logger logger;

		Slf4jLog(Logger logger) {
			this.logger = logger;
		}

		@Override
		public boolean isInfoEnabled() {
			return logger.isInfoEnabled();
		}

		@Override
		public void info(String msg) {
			logger.info(msg);
		}

		@Override
		public void info(String format, Object... args) {
			// The array goes to slf4j's varargs form, so {} placeholders fill in order and a
			// Throwable as the last argument is logged with its stack trace.
			logger.info(format, args);
		}

		@Override
		public void info(String msg, Throwable t) {
			logger.info(msg, t);
		}

		@Override
		public void warn(String msg) {
			logger.warn(msg);
		}

		@Override
		public void warn(String format, Object... args) {
			logger.warn(format, args);
		}

		@Override
		public void warn(String msg, Throwable t) {
			logger.warn(msg, t);
		}

		@Override
		public void warn(Throwable t) {
			// The exception's message becomes the log text; String.valueOf turns a null message
			// into "null" so the stack trace is still logged.
			logger.warn(String.valueOf(t.getMessage()), t);
		}

		@Override
		public void error(String msg) {
			logger.error(msg);
		}

		@Override
		public void error(String format, Object... args) {
			logger.error(format, args);
		}

		@Override
		public void error(String msg, Throwable t) {
			logger.error(msg, t);
		}

		@Override
		public void error(Throwable t) {
			logger.error(String.valueOf(t.getMessage()), t);
		}
	}
}
