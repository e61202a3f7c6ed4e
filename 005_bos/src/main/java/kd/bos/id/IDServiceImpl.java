/*
 * Pools IDServiceImplWorker instances built from one configuration and routes every call through
 * gen. Long IDs, create times and day ranges round-robin over allWorkerList, so one worker may
 * serve several threads at once. Int IDs take a worker exclusively from freeWorkerQueue and put it
 * back afterwards. A callback given to each worker removes it from both collections. close stops
 * new work, wakes the status thread, waits for lent workers to return and closes them.
 */
package kd.bos.id;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLockUtil;

class IDServiceImpl implements IDService, AutoCloseable {

	@FunctionalInterface
	interface CallWoker<T> {

		T genId(IDService idw);

	}

	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Set once by close; after that gen refuses work and the status loop ends.
	 */
	private final AtomicBoolean terminaled = new AtomicBoolean(false);
	private final AtomicInteger noWaitRound = new AtomicInteger();

	private final IDServiceConf conf;

	/**
	 * Holds workers not lent out in wait mode; at capacity 1000, more configured workers make add
	 * throw IllegalStateException.
	 */
	private final BlockingQueue<IDServiceImplWorker> freeWorkerQueue;
	private final List<IDServiceImplWorker> allWorkerList;

	private final String groupId = UUID.randomUUID().toString();
	private final AtomicLong genTimes = new AtomicLong();

	private final Date startTime;
	private final Date startupTime;

	private int workerCount;

	@Deprecated
	public IDServiceImpl() {
		conf = null;
		freeWorkerQueue = null;
		allWorkerList = null;
		startTime = null;
		startupTime = null;
		workerCount = 0;
	}

	public IDServiceImpl(IDServiceConf conf) throws KDException {
		this.startTime = new Date();
		this.conf = conf;
		this.workerCount = conf.getGroupWorkers();

		IDServiceLog.debug(
				Resources.get(BosIdConstant.PROJECT_NAME, "IDServiceImpl_0", "Start IDService: ") + "WorkerCount=" + workerCount + "...");
		this.freeWorkerQueue = new LinkedBlockingQueue<>(1000);
		this.allWorkerList = new ArrayList<>(workerCount);
		for (int i = 0; i < workerCount; i++) {
			this.freeWorkerQueue.add(new IDServiceImplWorker(conf, worker -> {
				removeWorker(worker);
			}, this));
		}
		// Both collections start with the same instances, and allWorkerList fixes the round-robin
		// order.
		this.allWorkerList.addAll(freeWorkerQueue);

		Set<Integer> workerIdSet = new TreeSet<>();
		for (IDServiceImplWorker worker : allWorkerList) {
			workerIdSet.add(worker.getWorkerId());
		}

		IDServiceLog.debug(Resources.get(BosIdConstant.PROJECT_NAME, "IDServiceImpl_1", "IDService started: GroupId=") + groupId + ", WorkerId=" + workerIdSet + ".");
		this.startupTime = new Date();
		startLogStatus();
	}

	/**
	 * Serves only as a monitor: the status thread waits on it and close wakes it. Being a field
	 * initializer, it exists before the constructor calls startLogStatus.
	 */
	private final Object stopSemaphoreLock = new byte[0];

	private void startLogStatus() {
		int logStatusInterval = conf.getLogStatusInterval();
		// An interval of zero or less disables logging; otherwise a daemon thread logs getStatus()
		// each interval in milliseconds until terminaled or interrupted.
		if (logStatusInterval > 0) {
			Thread t = new Thread() {

				@Override
				public void run() {
					while (!terminaled.get()) {
						IDServiceLog.debug(getStatus());
						synchronized (stopSemaphoreLock) {
							try {
								stopSemaphoreLock.wait(logStatusInterval);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}

			};
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Synchronized so concurrent removals each lower workerCount exactly once.
	 */
	private synchronized void removeWorker(IDServiceImplWorker worker) {
		workerCount--;
		this.allWorkerList.remove(worker);
		this.freeWorkerQueue.remove(worker);
		IDServiceLog.debug(
				Resources. getString(BosIdConstant.PROJECT_NAME, "IDServiceImpl_2") + worker + "。(GroupId=" + groupId + ")");
	}

	private <T> T gen(CallWoker<T> cw, boolean noWait) {
		if (terminaled.get()) {
			throw new IllegalStateException(Resources. getString(BosIdConstant.PROJECT_NAME, "IDServiceImpl_3") + groupId + ")");
		}

		genTimes.incrementAndGet();

		// The worker stays in both collections, so this path never blocks and close does not wait
		// for it.
		if (noWait) {
			if (workerCount == 1) {
				return cw.genId(allWorkerList.get(0));
			} else if (workerCount == 0) {
				throw new IllegalStateException(Resources. getString(BosIdConstant.PROJECT_NAME, "IDServiceImpl_4") + groupId + ")");
			}
			// Math.abs absorbs counter overflow: with 3 workers and the counter at
			// Integer.MIN_VALUE, MIN_VALUE % 3 is -2, giving worker 2.
			return cw.genId(allWorkerList.get(Math.abs(noWaitRound.getAndIncrement() % workerCount)));
		} else {
			try {
				IDServiceImplWorker worker = this.freeWorkerQueue.take();
				try {
					return cw.genId(worker);
				} finally {
					// A worker closed during the call is not returned and leaves the pool;
					// notifyAll wakes close waiting for the queue to refill.
					if (!worker.isClosed()) {
						this.freeWorkerQueue.put(worker);
					}
					synchronized (this.freeWorkerQueue) {
						this.freeWorkerQueue.notifyAll();
					}
				}
			} catch (Exception e) {
				// Interruption during take and failures from the worker both pass through
				// DLockUtil.asRuntimeException.
				throw DLockUtil.asRuntimeException(e);
			}
		}
	}

	@Override
	public int genIntId(String tenantId, String sequenceName) {
		return gen((idw) -> {
			return idw.genIntId(tenantId, sequenceName);
		}, false);
	}

	@Override
	public int[] genIntIds(String tenantId, String sequenceName, int count) {
		return gen((idw) -> {
			return idw.genIntIds(tenantId, sequenceName, count);
		}, false);
	}

	@Override
	public long genLongId() {
		return gen((idw) -> {
			return idw.genLongId();
		}, true);
	}

	@Override
	public long[] genLongIds(int count) {
		return gen((idw) -> {
			return idw.genLongIds(count);
		}, true);
	}

	@Override
	public Date getCreateTime(long id) {
		return gen((idw) -> {
			return idw.getCreateTime(id);
		}, true);
	}

	@Override
	public void close() throws KDException {
		IDServiceLog.debug(Resources. getString(BosIdConstant.PROJECT_NAME, "IDServiceImpl_5") + groupId + ")");
		terminaled.set(true);
		synchronized (stopSemaphoreLock) {
			stopSemaphoreLock.notifyAll();
		}
		synchronized (this.freeWorkerQueue) {
			// Waits until each wait-mode borrower has returned its worker; interruption becomes a
			// KDException.
			while (this.freeWorkerQueue.size() < workerCount) {
				try {
					this.freeWorkerQueue.wait();
				} catch (InterruptedException e) {
					throw new KDException(BosErrorCode.bosId,e.getMessage(),e);
				}
			}
		}
		for (IDServiceImplWorker w : this.freeWorkerQueue) {
			w.close();
		}

		IDServiceLog.debug(Resources.getString(BosIdConstant.PROJECT_NAME, "IDServiceImpl_6") + getStatus());
		IDServiceLog.debug(Resources. getString(BosIdConstant.PROJECT_NAME, "IDServiceImpl_7") + groupId + ")");
	}

	@Override
	public String getStatus() {
		StringBuilder ss = new StringBuilder(1024);
		ss.append("\r\n[conf]");
		ss.append(conf.getStatus());

		ss.append("\r\n[group]");
		ss.append("\r\n    groupId=").append(groupId);
		ss.append("\r\n    startTime=").append(sdf.format(startTime));
		ss.append("\r\n    startupTime=").append(sdf.format(startupTime));
		ss.append("\r\n    active=").append(!terminaled.get());
		ss.append("\r\n    genTimes=").append(genTimes.get());
		// Counts only workers lent in wait mode: with 4 workers and one taken, this is 4 - 3 = 1.
		ss.append("\r\n    busyWorker=").append(allWorkerList.size() - this.freeWorkerQueue.size());
		ss.append("\r\n    healthyWorker=").append(allWorkerList.size());
		// Configured count minus live count gives the workers dropped through removeWorker.
		ss.append("\r\n    deadWorker=").append(conf.getGroupWorkers() - this.workerCount);
		
		int i = 1;
		for (IDServiceImplWorker worker : this.allWorkerList) {
			ss.append("\r\n[worker-").append(i++).append(']');
			ss.append(worker.getStatus());
		}
		return ss.toString();
	}

	public List<IDServiceImplWorker> getAllWorkerList() {
		return Collections.unmodifiableList(allWorkerList);
	}

	@Override
	public String toString() {
		return "IDService-" + groupId + ": free=" + this.freeWorkerQueue + " total=" + workerCount;
	}

	@Override
	public IDRange getIDRangeOfDay(Date date) {
		return gen((idw) -> {
			return idw.getIDRangeOfDay(date);
		}, true);
	}
}
