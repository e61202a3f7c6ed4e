/*
 * Defines the callback that a DLock runs while it holds a lock.
 */
package kd.bos.lock;

import kd.bos.exception.KDException;

/**
 * 持有锁时执行的回调
 */
public interface DLockHandler<T> {
	/**
	 * Its return value becomes the result of DLock.lock.
	 */
	public T handle() throws KDException;
}
