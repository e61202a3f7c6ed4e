/*
 * Small statics shared by the lock and the ID service: exception wrapping, the empty node value
 * and the local address.
 */
package kd.bos.lock;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.NetAddressUtils;

/**
 * Helpers shared by the lock and the ID service.
 */
public class DLockUtil {

	/**
	 * Stored for a null node value.
	 */
	public static final byte[] empty_data = new byte[0];

	/**
	 * Unchecked exceptions pass unchanged; others are wrapped with the bosId code.
	 */
	public static RuntimeException asRuntimeException(Exception e) {
		// A checked exception passes its message along and becomes the cause, so an IOException
		// comes out as a KDException.
		return e instanceof RuntimeException ? (RuntimeException) e : asRuntimeException(e.getMessage(), e);
	}

	public static RuntimeException asRuntimeException(String msg, Exception e) {
		return new KDException(e, BosErrorCode.bosId, msg);
	}

	/**
	 * The value of a worker's ephemeral node: the address of this node.
	 */
	public static String getIpAddress() {
		return NetAddressUtils.getLocalIpAddress();
	}
}
