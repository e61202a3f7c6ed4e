/*
 * Implements the lock manager over ZooKeeper through a Curator client: createLock wraps a full
 * path in a CuratorLocker, and the query and force methods read or delete the nodes under that
 * path. The holder of a lock is found by comparing the creation zxids of its lease children, so
 * the oldest lease counts as the single permit. Missing nodes yield empty lists or null rather
 * than errors, and any other ZooKeeper failure becomes a KDException with the dlock code.
 */
package kd.bos.dlock.curator;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockMode;
import kd.bos.dlock.DLockUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * ZooKeeper 分布式锁管理。一把锁是 rootPath + 账套 + key 的节点，其下为信号量的
 * leases（持有者）、locks（等待者）和稳定模式的 acquired 标记。
 */
public class CuratorLockManager implements DLockManager {

	private static final String LEASES = "leases";
	private static final String LOCKS = "locks";

	private final CuratorFramework client;
	private final String rootPath;
	private final DLockMode mode;
	/**
	 * One map of re-entrant holds per thread and per manager; only reentrant lockers receive it,
	 * so plain lockers never share holds.
	 */
	private final ThreadLocal<Map<String, CuratorLocker.Hold>> reentrants = ThreadLocal.withInitial(HashMap::new);

	public CuratorLockManager(String zkUrl, String rootPath, DLockMode mode) {
		this.client = ZKFactory.getZKClient(zkUrl);
		this.rootPath = rootPath;
		this.mode = mode;
	}

	CuratorFramework getClient() {
		return client;
	}

	@Override
	public DLock createLock(String lockPath, String lockDesc, boolean reentrant) {
		return new CuratorLocker(this, DLockUtil.getFullPath(rootPath, lockPath), lockDesc,
				mode == DLockMode.stability, reentrant ? reentrants.get() : null);
	}

	/**
	 * Accounts are the nodes beside or under rootPath named rootPath's last segment + account id.
	 */
	String[] getLockAccountIds() {
		// Example: rootPath /a/dlock lists /a and turns child dlock100 into account 100; with no
		// slash, or a slash only at the start, the parent is the root. A child must be longer than
		// the prefix, so rootPath's own node is skipped, and the TreeSet returns the ids sorted
		// without duplicates.
		int i = rootPath.lastIndexOf('/');
		String parent = i <= 0 ? "/" : rootPath.substring(0, i);
		String prefix = rootPath.substring(i + 1);
		TreeSet<String> ret = new TreeSet<>();
		for (String child : children(parent)) {
			if (child.startsWith(prefix) && child.length() > prefix.length()) {
				ret.add(child.substring(prefix.length()));
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public Map<String, DLockInfo> getAllLockInfo() {
		Map<String, DLockInfo> map = new HashMap<>();
		collectLockInfo(DLockUtil.getPathPrefix(rootPath), "", map);
		return map;
	}

	/**
	 * Walks down from base depth-first, building key as /seg/seg; a node with a leases child is a
	 * lock, stored under key without its leading slash. The locks and acquired children of a lock
	 * are not descended, but its other children are, so a lock can sit under another lock's node.
	 */
	private void collectLockInfo(String base, String key, Map<String, DLockInfo> map) {
		for (String child : children(base + key)) {
			if (LEASES.equals(child)) {
				DLockInfo info = getLockInfo(key.substring(1));
				if (info != null) {
					map.put(key.substring(1), info);
				}
			} else if (!LOCKS.equals(child) && !InterProcessMutexStability.LOCK_ACQUIRED.equals(child)) {
				collectLockInfo(base, key + '/' + child, map);
			}
		}
	}

	@Override
	public DLockInfo getLockInfo(String storeKey) {
		String path = DLockUtil.getFullPath(rootPath, storeKey);
		String lease = holderLease(path);
		if (lease == null) {
			return null;
		}
		try {
			Stat stat = new Stat();
			// The lease's data is the description, and its Stat gives the owning session and
			// creation time; the waiting count is the number of children under locks.
			byte[] desc = client.getData().storingStatIn(stat).forPath(lease);
			// ZooKeeper nodes do not expire: pttl -1 as Redis gives a key without expiry.
			return new DLockInfo(storeKey, path, new String(desc, StandardCharsets.UTF_8), stat.getEphemeralOwner(),
					stat.getCtime(), -1, children(path + '/' + LOCKS).size());
		} catch (KeeperException.NoNodeException e) {
			// The lease can vanish between holderLease and this read when the lock is released,
			// and that reads as not held.
			return null;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}

	/**
	 * The oldest lease node under path/leases, which holds the single permit.
	 */
	private String holderLease(String path) {
		String holder = null;
		// holderZxid is compared only once holder is set, so its start value never decides
		// anything.
		long holderZxid = 0;
		for (String lease : children(path + '/' + LEASES)) {
			String leasePath = path + '/' + LEASES + '/' + lease;
			Stat s;
			try {
				// A lease deleted after the listing gives a null Stat and is skipped.
				s = client.checkExists().forPath(leasePath);
			} catch (Exception e) {
				throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
			}
			if (s != null && (holder == null || s.getCzxid() < holderZxid)) {
				holder = leasePath;
				holderZxid = s.getCzxid();
			}
		}
		return holder;
	}

	/**
	 * Deletes the holder's lease and the stability marker, so the next waiter gets the lock.
	 */
	@Override
	public void forceUnlock(String... keys) {
		for (String key : keys) {
			String path = DLockUtil.getFullPath(rootPath, key);
			String lease = holderLease(path);
			// Both deletes ignore nodes that are already gone, so unlocking a free key changes
			// nothing.
			delete(path + '/' + InterProcessMutexStability.LOCK_ACQUIRED, false);
			if (lease != null) {
				delete(lease, false);
			}
		}
	}

	/**
	 * Deletes the lock node with its holder and waiters; waiters retry on NoNodeException.
	 */
	@Override
	public void forceClear(String... keys) {
		for (String key : keys) {
			// Removes the key's whole subtree in one call.
			delete(DLockUtil.getFullPath(rootPath, key), true);
		}
	}

	private void delete(String path, boolean withChildren) {
		try {
			if (withChildren) {
				client.delete().deletingChildrenIfNeeded().forPath(path);
			} else {
				client.delete().forPath(path);
			}
		} catch (KeeperException.NoNodeException e) {
			// 已不存在
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}

	/**
	 * A missing path gives an empty list, so queries on keys that were never locked return null or
	 * an empty map.
	 */
	private List<String> children(String path) {
		try {
			return client.getChildren().forPath(path);
		} catch (KeeperException.NoNodeException e) {
			return Collections.emptyList();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}
}
