package kd.bos.dlock.curator;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;

/**
 * ZooKeeper 分布式锁：单许可信号量（性能模式）或带 acquired 标记（稳定模式）
 */
public class CuratorLocker extends AbstractDLock {

	private final CuratorLockManager manager;
	private final String path;
	private final String desc;
	/**
	 * This thread's held re-entrant locks by path; null for a non-reentrant lock.
	 */
	private final Map<String, Hold> reentrants;
	private InterProcessMutexPerformance mutex;
	/**
	 * Set while this object holds the lock or has re-entered it.
	 */
	private Hold hold;
	/**
	 * How many of the hold's counts this object took.
	 */
	private int holdRefs;

	CuratorLocker(CuratorLockManager manager, String path, String desc, boolean stable, Map<String, Hold> reentrants) {
		this.manager = manager;
		this.path = path;
		this.desc = desc;
		this.reentrants = reentrants;
		this.mutex = newMutex(stable);
	}

	private InterProcessMutexPerformance newMutex(boolean stable) {
		return stable ? new InterProcessMutexStability(manager.getClient(), path, desc)
				: new InterProcessMutexPerformance(manager.getClient(), path, desc);
	}

	@Override
	public String[] getLockAccountIds() {
		return manager.getLockAccountIds();
	}

	@Override
	public void lock() {
		tryLock(-1);
	}

	@Override
	public boolean tryLock() {
		return tryLock(1);
	}

	/**
	 * @param timeout milliseconds; negative waits without limit
	 */
	@Override
	public boolean tryLock(long timeout) {
		Hold h = reentrants == null ? null : reentrants.get(path);
		if (h != null) {
			// 同一线程已持有：只计数
			h.refs++;
			hold = h;
			holdRefs++;
			return true;
		}
		if (timeout < 0) {
			mutex.acquire();
		} else if (!mutex.acquire(timeout, TimeUnit.MILLISECONDS)) {
			return false;
		}
		hold = new Hold(mutex);
		holdRefs = 1;
		if (reentrants != null) {
			reentrants.put(path, hold);
		}
		return true;
	}

	/**
	 * Does nothing when this object does not hold the lock, as after a failed tryLock.
	 */
	@Override
	public void unlock() {
		Hold h = hold;
		if (h == null) {
			return;
		}
		if (--holdRefs == 0) {
			hold = null;
		}
		if (--h.refs > 0) {
			return;
		}
		if (reentrants != null) {
			reentrants.remove(path, h);
		}
		h.mutex.release();
	}

	@Override
	public void close() {
		unlock();
	}

	@Override
	public DLock fastMode() {
		if (hold == null && mutex instanceof InterProcessMutexStability) {
			mutex = newMutex(false);
		}
		return this;
	}

	@Override
	public DLock stableMode() {
		if (hold == null && !(mutex instanceof InterProcessMutexStability)) {
			mutex = newMutex(true);
		}
		return this;
	}

	/**
	 * One hold of a lock path, counted over the re-entries of one thread.
	 */
	static class Hold {
		final InterProcessMutexPerformance mutex;
		int refs = 1;

		Hold(InterProcessMutexPerformance mutex) {
			this.mutex = mutex;
		}
	}
}
