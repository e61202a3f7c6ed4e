/*
 * Work to run while a DLock is held, returning its result.
 */
package kd.bos.xdb.dlock;

public interface DLockHandle<T> {
T handle() throws Exception;
}
