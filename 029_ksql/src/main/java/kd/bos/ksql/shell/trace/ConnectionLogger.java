/*
 * isValid rereads the property on every call and is false unless it is a case-insensitive "true";
 * write logs the item at INFO level.
 */
package kd.bos.ksql.shell.trace;

import org.apache.log4j.Logger;

/**
 * Writes statement log items when tracing is on (system property ksql.trace.enable).
 */
public class ConnectionLogger {
	private static final Logger LOG = Logger.getLogger(ConnectionLogger.class);

	public static boolean isValid() {
		return Boolean.getBoolean("ksql.trace.enable");
	}

	public void write(LogItem item) {
		LOG.info(item);
	}
}
