/*
 * Holds per-account sets of lower-cased table names that are paused or interrupted, and treats
 * either mark as paused. Pausing travels between nodes as a watched configuration value:
 * fireLimitTaskPaused publishes it, and the static observer parses it and updates the matching
 * runtime on each node.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * The pause and interrupt marks of the sharding tasks of one tenant account on this node, by main
 * table. A task is paused on every node through fireLimitTaskPaused, interrupted on this node
 * only.
 */
public final class ShardTaskRuntime extends ZKWatchValueNotifier {

    private static final String WATCH_KEY = "db.sharding.task.paused.watcher";
    private static final String FIRE_LOCK_KEY = "/db/sharding/fire_task_paused";

    private static final Map<String, ShardTaskRuntime> runtimes = new ConcurrentHashMap<>();

    static {
        // Runs on each change of the watched value. The runtime is created if this node has not
        // seen the account yet, so the mark is kept even before any local use.
        ConfigurationUtil.observeChange(WATCH_KEY, (key, value) -> {
            try {
                // tenant, account, table, paused, time
                String[] s = ((String) value).split("\n");
                // For the fields t1, a1, T_ORD, true, the runtime t1#a1 adds t_ord to paused; a
                // short or malformed value throws, and the error is rethrown wrapped.
                runtimes.computeIfAbsent(s[0] + '#' + s[1], k -> new ShardTaskRuntime())
                        .setTaskPausedCurrentNode(Boolean.parseBoolean(s[3]), s[2]);
            } catch (Throwable e) {
                throw ExceptionUtil.wrap(e);
            }
        });
    }

    private final Set<String> paused = ConcurrentHashMap.newKeySet();
    private final Set<String> interrupted = ConcurrentHashMap.newKeySet();

    private ShardTaskRuntime() {
    }

    public static ShardTaskRuntime get() {
        return runtimes.computeIfAbsent(DBShardingRuntime.currentTentantAccountKey(), k -> new ShardTaskRuntime());
    }

    /**
     * Keys are lower-cased on every write and read, so T_ORD and t_ord refer to the same task.
     */
    public boolean isTaskPaused(String tableName) {
        String t = tableName.toLowerCase();
        return paused.contains(t) || interrupted.contains(t);
    }

    public void setTaskInterruptedCurrentNode(boolean interrupt, String tableName) {
        if (interrupt) {
            interrupted.add(tableName.toLowerCase());
        } else {
            interrupted.remove(tableName.toLowerCase());
        }
    }

    /**
     * Resuming (paused false) also clears this node's interrupt mark.
     */
    void setTaskPausedCurrentNode(boolean pause, String tableName) {
        String t = tableName.toLowerCase();
        if (pause) {
            paused.add(t);
        } else {
            paused.remove(t);
            interrupted.remove(t);
        }
    }

    public void fireLimitTaskPaused(boolean pause, String tableName) {
        RequestContextInfo rc = RequestContextInfo.get();
        log.info("fireLimitTaskPaused " + rc + '#' + tableName + ", paused=" + pause);
        // Needs a request context. The newline-separated fields match the order in which the
        // observer splits them, and the nanoTime field makes two fires for the same table and
        // state differ.
        fireLimit(FIRE_LOCK_KEY, WATCH_KEY,
                rc.getTenantId() + '\n' + rc.getAccountId() + '\n' + tableName + '\n' + pause + '\n' + System.nanoTime());
    }
}
