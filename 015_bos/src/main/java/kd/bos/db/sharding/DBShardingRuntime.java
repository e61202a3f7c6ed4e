/*
 * Keeps one runtime per tenant#account key and gates SQL on per-table read and write flags. The
 * flags change through the setters, including through a listener that reacts to limits fired from
 * any node. Each change calls signal, which wakes threads blocked in waitForReadable or
 * waitForWriteable so they check again. A table is usable only when both the node-wide flag and
 * its own entry allow it.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.extension.ExtensionFactory;

/**
 * The sharding state of one tenant account on this node: whether its configs are loaded, and
 * which of its tables may be read or written here now (SQL on a limited table waits).
 */
public final class DBShardingRuntime {

    /** How long SQL waits for a limited table before it fails. */
    private static final long RW_WAIT_MILLIS = 60000L;

    /**
     * This key is used when the thread has no request context, so all context-free work shares one
     * runtime.
     */
    private static final String NO_ACCOUNT_KEY = "#";

    /**
     * Runtimes are created on first use and never removed.
     */
    private static final Map<String, DBShardingRuntime> runtimes = new ConcurrentHashMap<>();

    private static volatile ShardConfigLoader shardingConfigLoader;

    static {
        // A limit fired for a table makes it unwritable on this node, and readable only when rw is
        // false; events for accounts with no runtime here are ignored.
        DBTableRWNotifier.registLimitTableRWListener((tenantId, accountId, tableName, rw) -> {
            DBShardingRuntime runtime = runtimes.get(tenantId + '#' + accountId);
            if (runtime != null) {
                runtime.setTableRWAtCurrentNode(!rw, false, tableName);
            }
        });
    }

    private final String tentantAccountKey;
    private final AtomicBoolean configLoaded = new AtomicBoolean();
    private final Object configLoadLock = new Object();
    private final AtomicReference<Thread> configLoadThread = new AtomicReference<>();
    private final Object rwLock = new Object();
    /**
     * Maps a lower-cased table name to {readable, writable}; a table with no entry follows only
     * the node-wide flags.
     */
    private final Map<String, boolean[]> tableRW = new ConcurrentHashMap<>();
    private volatile boolean allReadable = true;
    private volatile boolean allWritable = true;

    private DBShardingRuntime(String tentantAccountKey) {
        this.tentantAccountKey = tentantAccountKey;
    }

    public static DBShardingRuntime get() {
        return runtimes.computeIfAbsent(currentTentantAccountKey(), DBShardingRuntime::new);
    }

    /**
     * tenantId#accountId of the thread's request context, "#" without one.
     */
    static String currentTentantAccountKey() {
        if (RequestContextInfo.getRequestContext() == null) {
            return NO_ACCOUNT_KEY;
        }
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId();
    }

    /**
     * The loader registered as extension "default" of ShardConfigLoader.
     */
    public static ShardConfigLoader getShardingConfigLoader() {
        // Lazy lookup through a volatile field; two threads arriving first may both fetch the
        // extension, and either result is kept.
        ShardConfigLoader loader = shardingConfigLoader;
        if (loader == null) {
            loader = ExtensionFactory.getExtensionFacotry(ShardConfigLoader.class).getExtension("default");
            shardingConfigLoader = loader;
        }
        return loader;
    }

    public String getTentantAccountKey() {
        return tentantAccountKey;
    }

    /**
     * The live objects are handed out, not copies, so every caller coordinates config loading on
     * the same flag, lock and thread reference.
     */
    public AtomicBoolean getConfigLoaded() {
        return configLoaded;
    }

    public Object getConfigLoadLock() {
        return configLoadLock;
    }

    public AtomicReference<Thread> getConfigLoadThread() {
        return configLoadThread;
    }

    public DBAnyRWContext setupThreadDBAnyRWContext() {
        return DBAnyRWContext.create();
    }

    public void clearTableRW() {
        // Removes the per-table entries only; the node-wide flags keep their values.
        tableRW.clear();
        signal();
    }

    public void setAllTableRWAtCurrentNode(boolean readable, boolean writeable) {
        allReadable = readable;
        allWritable = writeable;
        signal();
    }

    public void setTableRWAtCurrentNode(boolean readable, boolean writeable, String tableName) {
        tableRW.put(tableName.toLowerCase(), new boolean[] { readable, writeable });
        signal();
    }

    /**
     * Both conditions must hold. With allReadable false, every table is unreadable; with it true,
     * an entry {false, true} still blocks reads of that table.
     */
    public boolean isReadable(String tableName) {
        boolean[] rw = tableRW.get(tableName.toLowerCase());
        return allReadable && (rw == null || rw[0]);
    }

    public boolean isWriteable(String tableName) {
        boolean[] rw = tableRW.get(tableName.toLowerCase());
        return allWritable && (rw == null || rw[1]);
    }

    /**
     * Limits the table on every node; returns the read/write mark its reloaded config must carry.
     */
    public String fireLimitTableRW(String tableName, boolean rw) {
        return DBTableRWNotifier.fireLimitTableRW(tableName, rw);
    }

    public void waitForReadable(String... tableNames) {
        waitFor(false, tableNames);
    }

    public void waitForWriteable(String... tableNames) {
        waitFor(true, tableNames);
    }

    private void waitFor(boolean write, String... tableNames) {
        // A thread inside a DBAnyRWContext skips the wait entirely.
        if (DBAnyRWContext.isAnyRW()) {
            return;
        }
        // One deadline covers all the tables: if the first table waits 40 s, the next has 20 s
        // left before it fails.
        long end = System.currentTimeMillis() + RW_WAIT_MILLIS;
        for (String table : tableNames) {
            synchronized (rwLock) {
                // The check runs under rwLock, and the setters write the flags before signal takes
                // the same lock, so a change made between the check and the wait still wakes this
                // thread.
                while (!(write ? isWriteable(table) : isReadable(table))) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new IllegalStateException("Table " + table + " is not " + (write ? "writeable" : "readable")
                                + " on this node (sharding config loading or moving), waited " + RW_WAIT_MILLIS / 1000 + "s: "
                                + tentantAccountKey);
                    }
                    try {
                        rwLock.wait(left);
                    } catch (InterruptedException e) {
                        // Restores the interrupt status before turning the interruption into an
                        // IllegalStateException.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Interrupted waiting for table " + table, e);
                    }
                }
            }
        }
    }

    private void signal() {
        synchronized (rwLock) {
            rwLock.notifyAll();
        }
    }
}
