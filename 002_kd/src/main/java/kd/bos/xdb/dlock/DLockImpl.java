/*
 * Each lock request goes either to the host's function, once setupDLock has given one, or to a
 * per-key ReentrantLock held in this process.
 */
package kd.bos.xdb.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import kd.bos.xdb.util.Closeable;

/**
 * The lock behind DLock.lock. The host hands its distributed lock in through
 * XDBConfig.setupDLock; until then the keys are locked within this process.
 */
public class DLockImpl implements DLock {

	static final DLockImpl impl = new DLockImpl();

	private static volatile Function<String, Closeable> locker;

	private final Map<String, ReentrantLock> localLocks = new ConcurrentHashMap<>();

	public static void setup(Function<String, Closeable> lock) {
		locker = lock;
	}

	@Override
	public AutoCloseable lock(String key) {
		// A single read of the volatile, so a setup during the call cannot swap the locker midway.
		Function<String, Closeable> l = locker;
		if (l != null) {
			return l.apply(key);
		}
		ReentrantLock lock = localLocks.computeIfAbsent(key, k -> new ReentrantLock());
		lock.lock();
		// The release calls unlock, so it must run on the thread that locked; since the lock is
		// reentrant, that thread may lock the same key again.
		return lock::unlock;
	}
}
