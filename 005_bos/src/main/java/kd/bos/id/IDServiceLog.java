/*
 * Routes the ID service's messages to the SLF4J logger "kd.bos.id.IDService" at info level.
 */
package kd.bos.id;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class IDServiceLog {

	private static final Logger logger = LoggerFactory.getLogger("kd.bos.id.IDService");
	
	public static void debug(String msg) {
		logger.info(msg);
	}
}
