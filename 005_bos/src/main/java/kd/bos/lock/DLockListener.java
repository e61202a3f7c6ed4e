/*
 * Defines the hook a lock uses to get a working locker once its connection is lost.
 */
package kd.bos.lock;

import java.util.function.Function;

import kd.bos.exception.KDException;

/**
 * CuratorLocker calls retryOnDisconnected once its session is lost and stores the DLock passed to
 * func as its replacement.
 */
public interface DLockListener {
	<T> T retryOnDisconnected(Function<DLock, T> func) throws KDException;
}
