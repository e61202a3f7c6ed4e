/*
 * Holds process-wide settings for shard data moving tasks in static fields with defaults. The
 * thread, parallel, backup and quick-disable settings are read once from system properties when
 * the class loads, while the others are registered with ConfigurationUtil observers whose
 * callbacks overwrite the fields whenever values change. The enable flag also wakes threads
 * blocked in waitForShardingMovingEnable. The items setting is parsed by splitEntityName into an
 * account-to-entity map, and canMovingAccountId and canMovingEntityName consult that map.
 */
package kd.bos.xdb.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.util.ConfigurationUtil;

public final class ShardTaskConfig {
    
    /**
     * Replaced by xdb.shardingmoving.threads at class load; this default serves as the fallback
     * string.
     */
    private static int shardingMovingThreads = 4;
    private static boolean enableMovingParallel = true;
    private static boolean enableMovingBackup = true;
    private static boolean enableStoreInTx = true;
    /**
     * Defaults to four per available processor, e.g. 32 on an 8-processor machine, unless
     * xdb.shardingmoving.parallel.threads is set.
     */
    private static int movingParallelThreads = Runtime.getRuntime().availableProcessors() * 4;
    /**
     * Atomic value that also serves as the monitor for wait and notifyAll between the observer and
     * waitForShardingMovingEnable.
     */
    private static AtomicBoolean shardingMovingEnable = new AtomicBoolean(true);
    private static long interval = 5000;
    /**
     * Maps account id to allowed entity names; an empty map means no restriction.
     */
    private static Map<String, Set<String>> movingItems = new HashMap<>();
    private static boolean enableCheckDuplicate = true;
    private static boolean shardingMovingDisableQuick = false;
    private static boolean enableMovingLog = false;
    private static boolean taskAbortRetryEnable = true;
    private static int taskRunningTimeOut = 10;
    private static int fastIndexCount = 6;
    private static boolean metaloadErrorIgnore = false;
    private static boolean configloadErrorIgnore = false;
    private static boolean configInitFromDetailEnable = true;
    private static long taskEmptyLoopTimes = 20;
    static {
        // Integer.parseInt throws if the property is not a number, which makes class
        // initialization fail.
        shardingMovingThreads = Integer.parseInt(System.getProperty("xdb.shardingmoving.threads", String.valueOf(shardingMovingThreads)));
        enableMovingParallel = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.parallel.enable", "true"));
        enableMovingBackup = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.backup.enable", "true"));
        // Observer callbacks push each new value into its field, so getters return it without
        // reading the configuration again.
        ConfigurationUtil.observeBoolean("xdbmanager.store.intx.enable", true, (v) -> {
            enableStoreInTx = v;
        });
        shardingMovingDisableQuick = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.disable.quick", "false"));
        movingParallelThreads = Integer.parseInt(System.getProperty("xdb.shardingmoving.parallel.threads", String.valueOf(movingParallelThreads)));
        // The flag is set before notifyAll, and every change notifies, so a waiter woken by a
        // change to false checks again and goes back to waiting.
        ConfigurationUtil.observeBoolean("xdb.shardingmoving.enable", shardingMovingEnable.get(), (v) -> {
            shardingMovingEnable.set(v);
            synchronized (shardingMovingEnable) {
                shardingMovingEnable.notifyAll();
            }
        });
        ConfigurationUtil.observeLong("xdb.shardingmoving.interval", interval, (v) -> {
            interval = v;
        });
        // Expects the form account=entity,entity;account=... The map is built locally and assigned
        // in one step, so the shared field is replaced, not filled in place; a null or empty value
        // clears every restriction.
        ConfigurationUtil.observeString("xdb.shardingmoving.items", "", (v) -> {
            Map<String, Set<String>> map = new HashMap<>();
            if (v != null && v.length() > 0) {
                String[] ss = v.split(";");
                for (String s : ss) {
                    splitEntityName(s, map);
                }
            }
            movingItems = map;
        });
        ConfigurationUtil.observeBoolean("xdb.manager.check.duplicate", true, (v) -> {
            enableCheckDuplicate = v;
        });
        ConfigurationUtil.observeBoolean("xdb.manager.moving.log", false, (v) -> {
            enableMovingLog = v;
        });
        ConfigurationUtil.observeBoolean("xdbmanager.task.abort.retry.enable", true, (v) -> {
            taskAbortRetryEnable = v;
        });
        ConfigurationUtil.observeInteger("xdbmanager.task.running.time.out", 10, (v) -> {
            taskRunningTimeOut = v;
        });
        ConfigurationUtil.observeInteger("xdb.moving.fastIndex.count", fastIndexCount, (v) -> {
            fastIndexCount = v;
        });
        ConfigurationUtil.observeBoolean("xdbmanager.metaload.error.ignore", false, (v) -> {
            metaloadErrorIgnore = v;
        });
        ConfigurationUtil.observeBoolean("xdbmanager.configload.error.ignore", false, (v) -> {
            configloadErrorIgnore = v;
        });
        ConfigurationUtil.observeBoolean("xdbmanager.configinit.fromdetail.enable", true, (v) -> {
            configInitFromDetailEnable = v;
        });
        ConfigurationUtil.observeLong("xdbmanager.task.empty.loop.times", 20L, (v) -> {
            taskEmptyLoopTimes = v;
        });
    }
    
    /**
     * Parses one entry into map: "  100 = A, b " trims to "100 = A, b" and gives account 100 with
     * set {a, b}; "100=" gives an empty set; entries with no '=' or an empty account are ignored,
     * and a repeated account replaces the earlier set.
     */
    public static void splitEntityName(String s, Map<String, Set<String>> map) {
        s = s.trim();
        int i = s.indexOf('=');
        if (i != -1) {
            String accountId = s.substring(0, i).trim();
            if (accountId.length() > 0) {
                if (s.endsWith("=")) {
                    map.put(accountId, new HashSet<>());
                } else {
                    String[] entityNames = s.substring(i + 1).split(",");
                    Set<String> set = new HashSet<>(entityNames.length);
                    for (String name : entityNames) {
                        set.add(name.trim().toLowerCase());
                    }
                    map.put(accountId, set);
                }
            }
        }
    }
    
    /**
     * Returns at once when moving is enabled; otherwise it blocks on the flag's monitor, checking
     * again after each wake-up, until the observer sets it true and calls notifyAll.
     */
    public static void waitForShardingMovingEnable() {
        if (shardingMovingEnable.get()) {
            return;
        }
        synchronized (shardingMovingEnable) {
            while (!shardingMovingEnable.get()) {
                try {
                    shardingMovingEnable.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    static int getShardingMovingThreads() {
        return shardingMovingThreads;
    }

    public static boolean isEnableMovingParallel() {
        return enableMovingParallel;
    }

    /**
     * Overwrites the value read from the system property; nothing reloads it afterwards.
     */
    public static void setEnableMovingParallel(boolean enableMovingParallel) {
        ShardTaskConfig.enableMovingParallel = enableMovingParallel;
    }

    public static boolean isEnableMovingBackup() {
        return enableMovingBackup;
    }

    public static void setEnableMovingBackup(boolean enableMovingBackup) {
        ShardTaskConfig.enableMovingBackup = enableMovingBackup;
    }

    public static boolean isEnableStoreInTx() {
        return enableStoreInTx;
    }

    /**
     * The observer callback overwrites this again when xdbmanager.store.intx.enable changes.
     */
    public static void setEnableStoreInTx(boolean enableStoreInTx) {
        ShardTaskConfig.enableStoreInTx = enableStoreInTx;
    }

    public static int getMovingParallelThreads() {
        return movingParallelThreads;
    }

    public static void setMovingParallelThreads(int movingParallelThreads) {
        ShardTaskConfig.movingParallelThreads = movingParallelThreads;
    }
    
    /**
     * Follows xdb.shardingmoving.interval, 5000 by default.
     */
    public static long getInterval() {
        return interval;
    }
    
    /**
     * With no items configured every account passes; otherwise only listed accounts pass, even
     * those with an empty entity set.
     */
    public static boolean canMovingAccountId(String accountId) {
        return movingItems.isEmpty() || movingItems.containsKey(accountId);
    }
    
    /**
     * Names are stored lowercased, so entityName matches only in lowercase unless the account's
     * set holds "*"; an unlisted account, or one with an empty set, allows no entity.
     */
    public static boolean canMovingEntityName(String accountId, String entityName) {
        if (movingItems.isEmpty()) {
            return true;
        }
        Set<String> set = movingItems.get(accountId);
        if (set != null) {
            return set.contains("*") || set.contains(entityName);
        }
        return false;
    }
    
    public static boolean isEnableCheckDuplicate() {
        return enableCheckDuplicate;
    }
    
    public static void setEnableCheckDuplicate(boolean enableCheckDuplicate) {
        ShardTaskConfig.enableCheckDuplicate = enableCheckDuplicate;
    }
    
    public static boolean isEnableMovingLog() {
        return enableMovingLog;
    }
    
    public static void setEnableMovingLog(boolean enableMovingLog) {
        ShardTaskConfig.enableMovingLog = enableMovingLog;
    }
    
    public static boolean isShardingMovingDisableQuick() {
        return shardingMovingDisableQuick;
    }
    
    public static void setShardingMovingDisableQuick(boolean shardingMovingDisableQuick) {
        ShardTaskConfig.shardingMovingDisableQuick = shardingMovingDisableQuick;
    }
    
    public static boolean isTaskAbortRetryEnable() {
        return taskAbortRetryEnable;
    }
    
    /**
     * Follows xdbmanager.task.running.time.out, 10 by default.
     */
    public static int getTaskRunningTimeOut() {
        return taskRunningTimeOut;
    }
    
    public static int getFastIndexCount() {
        return fastIndexCount;
    }
    
    public static boolean isMetaloadErrorIgnore() {
        return metaloadErrorIgnore;
    }
    
    public static boolean isConfigloadErrorIgnore() {
        return configloadErrorIgnore;
    }
    
    public static boolean isConfigInitFromDetailEnable() {
        return configInitFromDetailEnable;
    }
    
    /**
     * Follows xdbmanager.task.empty.loop.times, 20 by default.
     */
    public static long getTaskEmptyLoopTimes() {
        return taskEmptyLoopTimes;
    }
    
}
