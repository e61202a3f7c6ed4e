/*
 * Keeps, per root transaction id, a list of transaction listeners and dispatches begin and end
 * events to them, alongside a built-in listener that manages the transaction cache. The id comes
 * from a supplier set by init, which must run before any other method because every lookup calls
 * it. On begin, the cache listener runs first and registered listeners follow in registration
 * order. On end, registered listeners run in reverse order and the cache listener runs last.
 */
package kd.bos.xdb.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.RollbackableCache;
import kd.bos.xdb.cache.global.GlobalCache;

public final class XDBTransactionHook {
	
	/**
	 * Creates the transaction cache on begin. On end it closes whatever cache is current, whether
	 * the transaction committed or rolled back.
	 */
	private static final TransactionListener txCacheLifeCycleListener = new TransactionListener() {

		@Override
		public void onBegin() {
			CacheContext.get().createTXCache();
		}

		@Override
		public void onBeforeEnd(boolean rollbacked) {
			Cache cc = CacheContext.get().getCurrentCache();
			try(cc) {
				if(!rollbacked) {
					return;
				}
				// Only on rollback, and only for a non-global cache, is the cache cast to
				// RollbackableCache and flagged before try-with-resources closes it.
				if(!(cc instanceof GlobalCache)) {
					((RollbackableCache)cc).setRollbacked(rollbacked);
				}
			}
		}
	};

	/**
	 * Maps each root transaction id to its listeners in registration order.
	 */
	private static final Map<Long, List<TransactionListener>> hookMap = new ConcurrentHashMap<>();

	private static Supplier<Long> rootTXIdSupplier;
	private static final AtomicBoolean inited = new AtomicBoolean();

	public static boolean isInited() {
		return inited.get();
	}

	/**
	 * Only the first call takes effect; suppliers passed later are ignored.
	 */
	public static void init(Supplier<Long> rootTXIdSupplier) {
		if (inited.compareAndSet(false, true)) {
			XDBTransactionHook.rootTXIdSupplier = rootTXIdSupplier;
		}
	}

	/**
	 * With createIfAbsent false, returns null when the current root id has no list.
	 */
	private static List<TransactionListener> getTransactionListenerList(boolean createIfAbsent) {
		if (createIfAbsent) {
			Long key = rootTXIdSupplier.get();
			List<TransactionListener> ret = hookMap.get(key);
			if (ret == null) {
				// Checking with get first skips computeIfAbsent when the list already exists.
				return hookMap.computeIfAbsent(key, k -> new ArrayList<>());
			}
			return ret;
		} else {
			return hookMap.get(rootTXIdSupplier.get());
		}
	}

	public static void addTransactionListener(TransactionListener l) {
		getTransactionListenerList(true).add(l);
	}

	public static void removeTransactionListener(TransactionListener l) {
		List<TransactionListener> list = getTransactionListenerList(false);
		if (list != null) {
			list.remove(l);
			// Removes the id's entry once its last listener is gone, so the map holds no empty
			// lists.
			if (list.isEmpty()) {
				hookMap.remove(rootTXIdSupplier.get());
			}
		}
	}

	public static void fireOnBegin() {
		txCacheLifeCycleListener.onBegin();
		List<TransactionListener> list = getTransactionListenerList(false);
		if (list == null || list.isEmpty()) {
			return;
		}
		for (TransactionListener l : list) {
			l.onBegin();
		}
	}

	public static void fireOnBeforeEnd(boolean rollbacked) {
		List<TransactionListener> list = getTransactionListenerList(false);
		if (list != null && !list.isEmpty()) {
			// Walks backwards, so the listener registered last is notified first.
			for (int i = list.size() - 1; i >= 0; --i) {
				list.get(i).onBeforeEnd(rollbacked);
			}
		}
		txCacheLifeCycleListener.onBeforeEnd(rollbacked);
	}
	
	public static void fireOnAfterEnd(boolean rollbacked) {
		List<TransactionListener> list = getTransactionListenerList(false);
		if (list != null && !list.isEmpty()) {
			for (int i = list.size() - 1; i >= 0; --i) {
				list.get(i).onAfterEnd(rollbacked);
			}
		}
		txCacheLifeCycleListener.onAfterEnd(rollbacked);
	}

}
