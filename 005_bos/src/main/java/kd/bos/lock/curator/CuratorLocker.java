/*
 * Implements the distributed lock and node store on ZooKeeper through a Curator client taken per
 * connect string. Every operation but close reaches ZooKeeper through retryCall, which calls
 * straight through while the session is intact. After the connection listener reports LOST,
 * retryCall asks the DLockListener, once and under restartLock, for a replacement locker. Later
 * calls then go through getWorkClient, which prefers that replacement's client. Lock paths go
 * under zkRootPath with a leading cluster name removed, while the other node calls use the path
 * exactly as given.
 */
package kd.bos.lock.curator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.dlock.CrossCluster;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLock;
import kd.bos.lock.DLockHandler;
import kd.bos.lock.DLockListener;
import kd.bos.lock.DLockLog;
import kd.bos.lock.DLockRestarting;
import kd.bos.lock.DLockUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

public class CuratorLocker implements DLock, DLockRestarting {
	private static final String TRACER_NAME = "ID";
	private static final String AUDIT_NAME = "id_cost";

	private CuratorFramework client;

	private String connectString;
	
	private int connectionTimeoutMs;

	private DLockListener dl;
	
	/**
	 * Set only by the connection listener in start; it decides whether retryCall may need a
	 * replacement locker.
	 */
	private AtomicBoolean connectLost = new AtomicBoolean(false);
	
	/**
	 * Filled by the listener callback in retryCall; once set, getWorkClient routes every call to
	 * its client.
	 */
	private DLockRestarting restartedLocker = null;
	
	private volatile boolean restarting = false;
	
	private ReentrantLock restartLock = new ReentrantLock();

	/**
	 * The ZooKeeper root for this connect string, then the cluster name and a slash; only lock
	 * paths are built on it.
	 */
	private final String zkRootPath;

	public CuratorLocker(String connectString, int sessionTimeoutMs, DLockListener dl) throws KDException {
		this.zkRootPath = ZKFactory.getZkRootPath(connectString) + CrossCluster.getClusterNameForPath() + '/';
		this.connectString = connectString;
		// Sets a floor on the timeout, so a value of 1500 becomes 2000 and the lock wait becomes
		// 4000 ms.
		if (sessionTimeoutMs < 2000)
			sessionTimeoutMs = 2000;
		// Used as the longest wait for a lock in lock.
		this.connectionTimeoutMs = sessionTimeoutMs * 2;
		this.dl = dl;
		start();
	}

	private void start() throws KDException {
		client = ZKFactory.getZKClient(connectString);
		// A lost session sends the next call through the listener (see retryCall).
		client.getConnectionStateListenable().addListener((c, state) -> {
			if (state == ConnectionState.LOST) {
				connectLost.set(true);
			}
		});
		log(Resources.getString("bos-id", "CuratorLocker_1", new Object[0]));
	}

	private void log(String msg) {
		DLockLog.debug(msg);
	}

	@Override
	public void close() throws KDException {
	}

	@Override
	public <T> T lock(String path, DLockHandler<T> handler) throws KDException {
        return retryCall(() -> {
            // A leading slash is dropped before the cluster name is stripped, so with cluster c1
            // both "/c1/a" and "c1/a" lock zkRootPath + "a".
            InterProcessSemaphoreMutex sharedLock = new InterProcessSemaphoreMutex(getWorkClient(), this.zkRootPath + (path.startsWith("/") ? removeClusterPrefix(path.substring(1)) : removeClusterPrefix(path)));
            boolean acquire = false;
            // Trace, memory span and audit cover only the wait to acquire and close before the
            // handler runs.
            try (final TraceSpan ts = Tracer.create("ID", "lock");
                final MemSpanTrace mst = MemSpanTrace.create("ID", "lock");
                final Auditable audit = Audit.audit("id_cost", new Object[]{path})) {
                mst.addTag("path", path);
                ts.addTag("path", path);
                acquire = sharedLock.acquire(connectionTimeoutMs, TimeUnit.MILLISECONDS);
            }
            // The handler runs only while the mutex is held, and finally releases it even when the
            // handler throws.
            if (acquire) {
                try {
                    return handler.handle();
                }finally {
                    sharedLock.release();
                }
            }
            // Reached when acquire returns false after connectionTimeoutMs; retryCall wraps this,
            // and any handler exception, in a new KDException.
            throw new KDException(BosErrorCode.bosId, new Object[]{connectionTimeoutMs + Resources.getString("bos-id", "CuratorLocker_2", new Object[0]) + path});
        });
	}

	private String removeClusterPrefix(String path) {
		String clusterName = CrossCluster.getClusterNameForPath();
		// Drops the cluster name and the one slash after it, if there is one; other paths are
		// returned unchanged.
		if(path.startsWith(clusterName)) {
			return path.substring(clusterName.length()).startsWith("/") ? 
					path.substring(clusterName.length() + 1) : path.substring(clusterName.length());
		}else {
			return path;
		}
	}

	@Override
	public <T> void lockAsync(String path, DLockHandler<T> handler) throws KDException {
		// lock blocks, so it runs on a daemon thread; failures end that thread and never reach the
		// caller.
		Thread t = new Thread() {
			public void run() {
				try {
					lock(path, handler);
				} catch (Exception e) {
					throw DLockUtil.asRuntimeException(e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@Override
	public String get(String path) throws KDException {
        return retryCall(() -> {
            try {
                byte[] bs = getWorkClient().getData().forPath(path);
                return bs == null ? null : new String(bs, StandardCharsets.UTF_8);
            } catch (KeeperException.NoNodeException e) {
                return null;
            }
        });
	}

	@Override
	public List<String> getChildren(String path) throws KDException {
        return retryCall(() -> {
            try {
                return getWorkClient().getChildren().forPath(path);
            } catch (KeeperException.NoNodeException e) {
                // A missing parent gives an empty list.
                return new ArrayList<>();
            }
        });
	}

	@Override
	public void set(String path, String value) throws KDException {
        retryCall(() -> {
            byte[] bs = value == null ? DLockUtil.empty_data : value.getBytes(StandardCharsets.UTF_8);
            try {
                // Creates the node and any missing parents; if it already exists, only its data is
                // overwritten.
                getWorkClient().create().creatingParentContainersIfNeeded().forPath(path, bs);
            } catch (KeeperException.NodeExistsException e) {
                getWorkClient().setData().forPath(path, bs);
            }
            return null;
        });
	}

	@Override
	public void setEphemeral(String path, String value) throws KDException {
        retryCall(() -> {
            byte[] bs = value == null ? DLockUtil.empty_data : value.getBytes(StandardCharsets.UTF_8);
            try {
                // An existing node keeps its mode, because only its data is replaced.
                getWorkClient().create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, bs);
            } catch (KeeperException.NodeExistsException e) {
                getWorkClient().setData().forPath(path, bs);
            }
            return null;
        });
	}

	@Override
	public void del(String path) throws KDException {
        retryCall(() -> getWorkClient().delete().forPath(path));
	}

	private <T> T retryCall(Callable<T> opt) throws KDException {
		try {
            boolean connLost = connectLost.get();
            if (!connLost) {
                return opt.call();
            }
			// A replacement already in place, or a restart in progress, lets the call go straight
			// on.
			if (restartedLocker != null || restarting) {
				return opt.call();
			}
			if (dl == null) {
				throw new IllegalStateException(Resources.getString("bos-id", "CuratorLocker_3", new Object[0]));
			}

			// restartLock makes concurrent callers wait, so the listener runs only once; the null
			// check inside the lock skips it for callers that arrive later.
			try {
				restartLock.lock();
				if (restartedLocker == null) {
					dl.retryOnDisconnected(restartedLocker -> {
						// The DLock handed to the callback is cast and kept, so getWorkClient now
						// uses its client.
						this.restartedLocker = (DLockRestarting) restartedLocker;
						return null;
					});
				}
                return opt.call();
			} finally {
				restartLock.unlock();
			}

		} catch (Exception e) {
			// Every failure, including a KDException, leaves here as a new KDException carrying
			// its message and cause.
			throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
		}
	}

	@Override
	public void restarting(boolean restarting) {
		// Only set from outside; while true, retryCall skips the restart path.
		this.restarting = restarting;
	}

	@Override
	public boolean isRestarting() {
		return this.restarting;
	}

	@Override
	public CuratorFramework getWorkClient() {
		// The replacement's client is cast to CuratorFramework, so the replacement has to work
		// through a Curator client.
		if (restartedLocker != null) {
			return (CuratorFramework) restartedLocker.getWorkClient();
		}
		return client;
	}
}
