/*
 * Sends lock debug messages to the logger named kd.bos.lock.DLock.
 */
package kd.bos.lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLockLog {
	private static final Logger LOG=LoggerFactory.getLogger("kd.bos.lock.DLock");
	
	/**
	 * The level check skips the call to LOG.debug when debug output is off.
	 */
	public static void debug(String msg){
		if(LOG.isDebugEnabled()){
			LOG.debug(msg);
		}
	}
}
