/*
 * Marks a thread as syncing an entity's tables. create() opens the scope, and any code on that
 * thread can then find it through get().
 */
package kd.bos.xdb.mservice;

import kd.bos.thread.ThreadScope;

/**
 * Open on a thread while it syncs an entity's tables with its metadata: the sharding details of
 * the entity are then checked against its runtime configs.
 */
public final class SyncEntityTableContext extends ThreadScope<SyncEntityTableContext> {

	/**
	 * This ThreadLocal is handed to ThreadScope. get() only reads what is stored in it for the
	 * current thread, and a plain ThreadLocal yields null when nothing is stored.
	 */
	private static final ThreadLocal<SyncEntityTableContext> current = new ThreadLocal<>();

	private SyncEntityTableContext() {
		super(current);
	}

	public static SyncEntityTableContext create() {
		return new SyncEntityTableContext();
	}

	public static SyncEntityTableContext get() {
		return current.get();
	}
}
