/*
 * Logging facade with info, warn and error levels; callers depend on this interface while
 * LogFactory supplies the implementation.
 */
package kd.bos.logging;

/**
 * 日志接口; 消息中的 {} 依次由参数替换
 */
public interface Log {

	/**
	 * Lets callers skip building costly messages when info is off.
	 */
	boolean isInfoEnabled();

	void info(String msg);

	void info(String format, Object... args);

	void info(String msg, Throwable t);

	void warn(String msg);

	void warn(String format, Object... args);

	void warn(String msg, Throwable t);

	void warn(Throwable t);

	void error(String msg);

	void error(String format, Object... args);

	void error(String msg, Throwable t);

	void error(Throwable t);
}
