/*
 * Hands out IDs through a distributed lock. Each restart claims a worker slot under a lock,
 * publishes an ephemeral node for it, and builds a long-ID generator seeded with that slot. Int
 * IDs come from a per-tenant, per-table counter kept behind the lock, optionally prefetched in
 * batches into a local cache. A background checker periodically compares the stored timestamp with
 * the local clock and, on a backward jump, applies the configured strategy. Generation calls block
 * in checkStartup until restart sets startupped, and fail once the worker is closed.
 */
package kd.bos.id;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLock;
import kd.bos.lock.DLockHandler;
import kd.bos.lock.DLockListener;
import kd.bos.lock.DLockProvider;
import kd.bos.lock.DLockRestarting;
import kd.bos.lock.DLockUtil;
import kd.bos.util.DisCardUtil;

/**
 * IDService的自闭锁增强内部实现类
 */
class IDServiceImplWorker implements IDService, DLockListener, AutoCloseable {

	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private IDServiceConf conf = null;
	private IDGenner genner = null;
	private DLock lock = null;

	/**
	 * 分配的workerId，集群唯一。
	 */
	private int workerId = 0;

	/**
	 * Prefetched int IDs keyed "tenant#table" in lower case; each list is guarded by synchronizing
	 * on the list itself. doClose clears it only when clearCache is true, so cached IDs survive
	 * the close and restart done by retryOnDisconnected.
	 */
	private Map<String, LinkedList<Integer>> cachedIntIdMap = new ConcurrentHashMap<String, LinkedList<Integer>>();

	/**
	 * A value of 1 or less turns the cache off, and every call goes to the lock.
	 */
	private final int batchSize;

	/**
	 * Set only by doClose with markClosed; unlike startupped it stays false through a restart,
	 * which is how checkStartup tells a restart in progress from a worker that is gone for good.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	private final AtomicBoolean startupped = new AtomicBoolean(false);

	/**
	 * Replaced on each restart; restart counts the old latch down first so threads waiting on it
	 * wake and re-check startupped.
	 */
	private CountDownLatch startupCD;

	private IDWorkerClockChecker clockChecker;

	/**
	 * 最后一次从锁更新(读)的时间戳
	 */
	private long lastTimestamp = -1L;

	/**
	 * 最后一次检查的时间戳
	 */
	private long lastCheckTimestamp = -1L;

	/**
	 * 时间节点路径
	 */
	private String clockPath = null;

	/**
	 * 时间回拨的处理执行点
	 */
	private ClockBackHandler removeMeCaseByClockBack = null;

	/**
	 * Starts at -1 so the first restart makes it 0, which labels the generator "--first startup"
	 * and keeps registWorkerId's restart-only exclusion from running on first startup.
	 */
	private int restartTimes = -1;

	private final AtomicLong genTimes = new AtomicLong();

	private final long reuseDelay;

	private final IDServiceImpl idServiceImpl;

	@FunctionalInterface
	interface ClockBackHandler {
		void removeMeCaseByClockBack(IDServiceImplWorker me);
	}

	public IDServiceImplWorker(IDServiceConf conf, ClockBackHandler removeMeCaseByClockBack,
			IDServiceImpl idServiceImpl) throws KDException {
		this.conf = conf;
		this.removeMeCaseByClockBack = removeMeCaseByClockBack;
		this.idServiceImpl = idServiceImpl;
		int batchSize = conf.getBatchGenIntSize();
		this.batchSize = batchSize;
		// 30 * 60000 = 1,800,000 ms.
		this.reuseDelay = 30 * 60000;// 遗弃的worker在最后时间戳30分钟后才可重复使用
		restart();
	}

	/**
	 * 重要：更新时间戳要保证更新依赖的lock有效，即发现或者确保session已经重连后再进行
	 */
	private void restart() throws KDException {
		startupped.set(false);
		closed.set(false);
		if (startupCD != null) {
			startupCD.countDown();
		}
		startupCD = new CountDownLatch(1);

		// 不能合一起，因为分配workerId要使用lock
		this.lock = DLockProvider.createDLock(conf.getLockProvider(), conf.getServer(), conf.getSessionTimeout(), this);
		// While restarting is true, updateAndCheckClock returns at once, so the check below
		// neither reads nor writes the clock path; the first real check comes from the clock
		// checker one interval later.
		try {
			((DLockRestarting) lock).restarting(true);
			this.workerId = registWorkerId(conf.getLongLockPath(), conf.getLongWorkerListPath());
			this.clockPath = conf.getLongWorkerTimePath(workerId);
			updateAndCheckClock(true);
			// 重启一次加一次
			this.restartTimes++;

			String startupDesc = this.restartTimes == 0 ? "--first startup" : ("--restartTimes=" + this.restartTimes);

			// 重启时，重置了序列
			this.genner = new IDGenner(workerId, this.conf.getSessionTimeout(), startupDesc);
			startupped.set(true);
		} finally {
			((DLockRestarting) lock).restarting(false);
		}

		// 需要在lock restarting之后进行
		this.clockChecker = startupUpdateAndCheckClock();
		startupCD.countDown();
	}

	/**
	 * Reads the stored timestamp and treats a stored value later than now as a backward clock
	 * jump. Example with session timeout 1,000: stored 10,000 and now 9,400 gives offset 600, so
	 * it waits 1,200 ms and rechecks once without compensation; a stored value still ahead then
	 * goes to handleOnClockBack. If nothing is behind, now is written as the new stored value.
	 */
	private void updateAndCheckClock(boolean tryCompensate) throws KDException {
		// 重启过程中，即使有偏移也不要抛出。
		if (((DLockRestarting) lock).isRestarting()) {
			return;
		}

		lastCheckTimestamp = System.currentTimeMillis();

		// 从外部读取时钟
		String v = lock.get(clockPath);
		// A missing or non-numeric value leaves lastTimestamp at its previous value, which is -1
		// before any read.
		if (v != null && v.matches("\\d+")) {
			this.lastTimestamp = Long.parseLong(v);
		}

		// 校验挂钟是否发生回拨
		if (this.lastTimestamp > lastCheckTimestamp) {
			long offset = lastTimestamp - lastCheckTimestamp;
			if (tryCompensate && offset <= conf.getSessionTimeout()) {
				// 尝试检查时间戳补偿回拨。
				// 允许回拨的时间误差为会话超时的时间范围，等待后再检查
				try {
					synchronized (this) {
						// Waits twice the offset; an interrupt ends the wait early and is
						// swallowed, and the recheck still runs.
						this.wait(offset << 1);
					}
				} catch (InterruptedException e) {
				}

				// 再检查一次
				this.updateAndCheckClock(false);
				return;
			}

			handleOnClockBack(lastCheckTimestamp, offset);
		} else {
			lock.set(clockPath, String.valueOf(lastCheckTimestamp));
		}
	}

	/**
	 * Builds the message first so the default branch can throw it.
	 */
	private void handleOnClockBack(long now, long offset) throws KDException {
		String msg = this + Resources.getString("bos-id", "IDServiceImplWorker_0", new Object[0]) + offset + "ms("
				+ clockPath + Resources.getString("bos-id", "IDServiceImplWorker_1", new Object[0])
				+ sdf.format(new Date(this.lastTimestamp))
				+ Resources.getString("bos-id", "IDServiceImplWorker_2", new Object[0]) + sdf.format(now) + " (" + now
				+ "ms)。";
		IDServiceLog.debug(msg);
		IDClockBackStrategy clockBackStrategy = this.conf.getClockBackStrategy();
		IDServiceLog.debug(Resources.getString("bos-id", "IDServiceImplWorker_3", new Object[0]) + clockBackStrategy);

		switch (clockBackStrategy) {
		case abandon_then_restart:
			// Clears the cache and stops the lock and checker without marking closed, then claims
			// a new slot; restart starts a new checker.
			doClose(true, false);
			// 重启，再次registWorkerId
			restart();
			break;
		case ignore_then_continue:
			// 强制更新一次
			this.lock.set(clockPath, String.valueOf(now));
			break;
		default:
			// Marks the worker closed for good and asks the owner to drop it before throwing; when
			// this runs on the checker thread, the lambda only logs the exception.
			doClose(true, true);
			if (this.removeMeCaseByClockBack != null) {
				this.removeMeCaseByClockBack.removeMeCaseByClockBack(this);
			}

			throw new KDException(BosErrorCode.bosId, new Object[] { msg });
		}
	}

	private IDWorkerClockChecker startupUpdateAndCheckClock() {
		// Every exception is caught because an exception escaping the callback would end the
		// checker thread.
		return new IDWorkerClockChecker(this.workerId, () -> {
			try {
				updateAndCheckClock(true);
			} catch (Exception e) {
				// 忽略掉，只需要debug记录一下，
				// 防止出现异常而导致checker中断。
				IDServiceLog.debug(e.getMessage());
			}
		}).start(workerId, conf.getSessionTimeout());
	}

	/**
	 * Polls in one-second waits so a close during a restart is noticed; an interrupt becomes an
	 * unchecked exception.
	 */
	private void checkStartup() {
		while (!startupped.get()) {
			if (closed.get()) {
				throw new IllegalStateException(
						this + Resources.getString("bos-id", "IDServiceImplWorker_5", new Object[0]));
			}
			try {
				startupCD.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw DLockUtil.asRuntimeException(Resources.getString("bos-id", "IDServiceImplWorker_4", new Object[0])
						+ "): " + e.getMessage(), e);
			}
		}

		// Counts only calls that got past startup; getStatus reports it.
		genTimes.incrementAndGet();
	}

	@Override
	public <T> T retryOnDisconnected(Function<DLock, T> reconnectCallBack) throws KDException {
		if (!closed.get()) {
			int N = conf.getSessionReconnectCount();
			// 强制关闭，等待重连。（需要在重连前避免disconnected异常）
			for (int i = 0; i < N; i++) {
				try {
					doClose(false, false);
					break;
				} catch (Exception re) {
					DisCardUtil.discard();
				}
			}

			Exception exception = null;
			for (int i = 0; i < N; i++) {
				try {
					// 关闭释放原闭锁
					doClose(false, false);
					// 重启，重新获得workerId，重新创建闭锁。
					restart();
				} catch (Exception e) {
					exception = e;
					continue;
				}

				return reconnectCallBack.apply(this.lock);
			}

			if (exception != null)
				throw new KDException(BosErrorCode.bosId, exception.getMessage(), exception);
		}

		throw new KDException(BosErrorCode.bosId,
				new Object[] { this + Resources.getString("bos-id", "IDServiceImplWorker_5", new Object[0]) });
	}

	@Override
	public int genIntId(String tenantId, String tablename) {
		return genIntIds(tenantId, tablename, 1)[0];
	}

	@Override
	public int[] genIntIds(String tenantId, String tablename, int count) {
		checkStartup();

		// 转小写
		tenantId = tenantId == null ? null : tenantId.toLowerCase();
		tablename = tablename == null ? null : tablename.toLowerCase();
		if (batchSize <= 1) {
			return batchGenIntIds(tenantId, tablename, count);
		}

		String key = tenantId + "#" + tablename;
		LinkedList<Integer> cachedIds = cachedIntIdMap.get(key);
		if (cachedIds == null) {
			// computeIfAbsent makes concurrent callers share one list, so the synchronized block
			// below serializes them.
			cachedIds = cachedIntIdMap.computeIfAbsent(key, mapKey -> new LinkedList<>());
		}

		// 维护start~end数据集
		synchronized (cachedIds) {
			// On a shortfall, the IDs still cached stay at the head of the list for later calls,
			// and this call returns fresh ones.
			if (cachedIds.size() < count) {
				int fetchSize = Math.max(batchSize, count);
				int[] ids = batchGenIntIds(tenantId, tablename, fetchSize);

				// 缓存(batchSize - count)，也可能是0个
				for (int i = count; i < ids.length; i++) {
					cachedIds.add(ids[i]);
				}

				// 返回count的ID
				if (count == 1) {
					return new int[] { ids[0] };
				}
				int[] ret = new int[count];
				System.arraycopy(ids, 0, ret, 0, count);
				return ret;
			} else {
				int[] ret = new int[count];
				for (int i = 0; i < count; i++) {
					ret[i] = cachedIds.removeFirst();
				}
				return ret;
			}
		}
	}

	/**
	 * Turns the reserved start value into consecutive IDs: from 500 with count 3 gives {500, 501,
	 * 502}. Every exception is rethrown unchecked.
	 */
	private int[] batchGenIntIds(String tenantId, String tablename, int count) {
		try {
			// 外部输入
			final String lockPath = conf.getIntLockPath(tenantId, tablename);
			final String valuePath = conf.getIntValuePath(tenantId, tablename);

			int from = getThenIncrement(lockPath, valuePath, count);

			if (count == 1) {
				return new int[] { from };
			}
			int[] ret = new int[count];
			for (int i = 0; i < count; i++) {
				ret[i] = from + i;
			}
			return ret;
		} catch (Exception e) {
			throw DLockUtil.asRuntimeException(e);
		}
	}

	@Override
	public long genLongId() {
		checkStartup();
		return genner.nextId();
	}

	@Override
	public long[] genLongIds(int count) {
		checkStartup();
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = genner.nextId();
		}
		return ids;
	}

	@Override
	public Date getCreateTime(long id) {
		return genner.getCreateTime(id);
	}

	private String getWorkerRootPath(String listPath, int workderId) {
		return listPath + "/" + workderId;
	}

	// *******************************************************************************

	/**
	 * 分配WorkId,并注册为临时节点
	 */
	private int registWorkerId(final String lockPath, final String workerListPath) throws KDException {
		return lock.lock(lockPath, new DLockHandler<Integer>() {
			@Override
			public Integer handle() throws KDException {
				// 当前有时间记录的worker
				Set<String> withTimeNodeNames = lock.getChildren(conf.getLongWorkerTimePath()).stream()
						.collect(Collectors.toSet());
				// 当前所有活动worker。（当前为活动状态还没有在临时节点活动注册成功的，不属于可复用`abandon`列表）
				Set<String> activingNodeNames = lock.getChildren(workerListPath).stream().collect(Collectors.toSet());

				// 如果重启从记录的worker中排除掉本服务的worker
				if (((DLockRestarting) lock).isRestarting() && idServiceImpl != null && restartTimes > -1) {
					List<IDServiceImplWorker> workerList = idServiceImpl.getAllWorkerList();
					if (workerList != null && !workerList.isEmpty()) {
						for (IDServiceImplWorker worker : workerList) {
							withTimeNodeNames.remove(String.valueOf(worker.getWorkerId()));
						}
					}
				}

				int v = -1;
				// 查询无效worker：所有记录的-所有活动的=冗余无效wroker列表。
				List<String> abandonNodeNames = new ArrayList<>(withTimeNodeNames);
				abandonNodeNames.removeAll(activingNodeNames);
				for (String abandonNodeName : abandonNodeNames) {
					// Node names that are not digits are skipped here and again when building
					// idSet.
					if (!abandonNodeName.matches("\\d+")) {
						// 跳过非数字的脏数据节点
						continue;
					}
					int workerId = Integer.parseInt(abandonNodeName);
					String ts = lock.get(conf.getLongWorkerTimePath(workerId));
					if (ts == null || !ts.matches("\\d+"))
						continue;

					if (Long.parseLong(ts) + reuseDelay <= System.currentTimeMillis()) {
						v = workerId;
						break;
					}
				}

				if (v == -1) {
					// 以节点记录和实际活动(临时节点，带时间+未带时间)的并集，从0开始分配
					// abandonNode仅是用于排查原因
					Set<String> allExistNodeNames = new HashSet<>(withTimeNodeNames.size() + 1);
					allExistNodeNames.addAll(withTimeNodeNames);
					allExistNodeNames.addAll(activingNodeNames);
					Set<Integer> idSet = new HashSet<>(allExistNodeNames.size());
					for (String nodeName : allExistNodeNames) {
						if (nodeName.matches("\\d+")) {
							idSet.add(Integer.valueOf(nodeName));
						}
					}
					int n = conf.getMaxWorkerCount();
					for (int i = 0; i < n; i++) {
						if (!idSet.contains(i)) {
							v = i;
							break;
						}
					}
				}

				if (v == -1) {
					String msg = Resources.getString("bos-id", "IDServiceImplWorker_6", new Object[0])
							+ conf.getMaxWorkerCount() + ")";
					if (abandonNodeNames.size() > 0) {
						msg += Resources.getString("bos-id", "IDServiceImplWorker_7", new Object[0]) + abandonNodeNames;
					}
					msg += "。";
					throw new KDException(BosErrorCode.bosId, new Object[] { msg });
				}

				// 此处workerId已被占用
				// 临时节点，终将被删除，不容易堆积脏数据。
				lock.setEphemeral(getWorkerRootPath(workerListPath, v), DLockUtil.getIpAddress());
				return v;
			}
		});
	}

	/**
	 * 在锁内读取当前种子值并增加count，返回增加前的值
	 */
	private int getThenIncrement(final String lockPath, final String valuePath, int count) throws KDException {
		return lock.lock(lockPath, new DLockHandler<Integer>() {
			@Override
			public Integer handle() throws KDException {
				// 从锁的外部注册路径中获得当前种子值
				String s = lock.get(valuePath);

				int v = conf.getIntIdMinValue();
				if (s != null && s.matches("\\d+")) {
					v = Integer.parseInt(s);
				}

				// 及时校准，保证一个范围内的id肯定同时从一个号段内分配的。
				if (v < 0 || v > Integer.MAX_VALUE - count) {
					// 与内部锁路径绑定，便于快速排查脏数据垃圾数据
					throw new KDException(BosErrorCode.bosId, new Object[] {
							Resources.getString("bos-id", "IDServiceImplWorker_8", new Object[0]) + v + "，genIntId count="
									+ count + " @" + valuePath + "。" });
				}

				// 及时更新当前种子值，注册到锁的外部注册路径中
				lock.set(valuePath, String.valueOf(v + count));
				return v;
			}
		});
	}

	// *******************************************************************************

	@Override
	public void close() throws KDException {
		// Closes permanently: after this, checkStartup and retryOnDisconnected throw.
		doClose(true, true);
	}

	/**
	 * clearCache drops prefetched int IDs; markClosed makes the close permanent. Any failure is
	 * wrapped in KDException after the steps before it have taken effect.
	 */
	private void doClose(boolean clearCache, boolean markClosed) throws KDException {
		try {
			startupped.set(false);
			if (markClosed) {
				closed.set(true);
			}
			if (lock != null) {
				lock.close();
			}
			if (clockChecker != null) {
				clockChecker.stop();
			}
			if (clearCache) {
				cachedIntIdMap.clear();
			}
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
		}
	}

	public boolean isClosed() {
		return closed.get();
	}

	public int getWorkerId() {
		return workerId;
	}

	@Override
	public String getStatus() {
		StringBuilder ss = new StringBuilder();
		ss.append("\r\n    workerId=").append(workerId);
		ss.append("\r\n    clockPath=").append(clockPath);
		ss.append("\r\n    startupped=").append(startupped.get());
		ss.append("\r\n    active=").append(!closed.get());
		ss.append("\r\n    restartTimes=").append(restartTimes);
		ss.append("\r\n    genTimes=").append(genTimes.get());
		ss.append("\r\n    lastCheckTimestamp=")
				.append(this.lastCheckTimestamp == -1L ? "-" : sdf.format(new Date(this.lastCheckTimestamp)));
		// Assumes genner was set by a completed restart.
		ss.append("\r\n    genner=").append(this.genner.getDescription());
		return ss.toString();
	}

	@Override
	public String toString() {
		return "IDServiceWorker-" + workerId;
	}

	@Override
	public IDRange getIDRangeOfDay(Date date) {
		return genner.getIDRangeOfDay(date);
	}

}
