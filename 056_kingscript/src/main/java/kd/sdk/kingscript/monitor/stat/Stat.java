/*
 * Collects finished Cost measurements and folds them into per-account, per-type totals. stat
 * queues a cost and wakes a daemon thread. That thread aggregates the queue under the shared lock
 * into two maps: a lifetime total and a buffer that consumeForReport drains for periodic
 * reporting. Readers get copies taken while holding the monitor of the map they read. warnCost
 * logs a warning with a stack trace when a single cost reaches a threshold read from a system
 * property.
 */
package kd.sdk.kingscript.monitor.stat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.performance.Cost;
import kd.sdk.kingscript.performance.CostData;

import org.slf4j.Logger;

public final class Stat {

    @ConfigurableItem(desc = "统计耗费警告阀值")
    public static String KINGSCRIPT_COST_EXCEED = "kingscript.stat.cost.exceed";
    /**
     * Warning threshold in ms, 30 * 1000 = 30000 by default; it is re-read from the
     * KINGSCRIPT_COST_EXCEED property before each aggregation wait.
     */
    private static long exceedCostTS = 30 * 1000;

    private final static Logger logger = Logs.getLogger();
    /**
     * Lifetime totals as account id -> cost type -> CostData; only clear resets it.
     */
    private final static Map<String, Map<String, CostData>> totalMap = new ConcurrentHashMap<>();
    /**
     * Same shape as totalMap, but it holds only what arrived since the last consumeForReport.
     */
    private final static Map<String, Map<String, CostData>> consumeTempMap = new ConcurrentHashMap<>();
    private final static Object lock = new Object();
    /**
     * Costs queued by stat and not yet aggregated; guarded by lock.
     */
    private final static List<Cost> tempList = new LinkedList<>();

    static {
        Thread thread = new Thread(() -> {
            while (true) {
                refreshExceedCost();
                synchronized (lock) {
                    try {
                        // Aggregation runs only after a notify from stat. A cost queued while this
                        // thread is outside wait stays in tempList until the next notify.
                        lock.wait();
                        aggregate();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.setName("KingScript-Monitor-Stat");
        thread.start();
    }

    private static void refreshExceedCost() {
        try {
            // An unparsable value is ignored and the previous threshold is kept.
            exceedCostTS = Long.parseLong(System.getProperty(KINGSCRIPT_COST_EXCEED, String.valueOf(exceedCostTS)));
        } catch (NumberFormatException ignore) {
        }
    }

    public static void clear() {
        synchronized (lock) {
            totalMap.clear();
            consumeTempMap.clear();
            tempList.clear();
        }
    }

    public static void log() {
        logger.info(StatFormatter.format(getTotalStatAggregated(), "log stat"));
        GlobalCache.get().log();
    }

    public static void warnCost(Cost cost) {
        // A cost that equals the threshold also warns, for example exactly 30000 ms with the
        // default. The Exception exists so the log carries the stack of the calling code.
        if (cost.getCost() >= exceedCostTS) {
            String msg = "[" + cost.getType() + "] " + cost.getName() + " cost exceeded warning: " + cost.getCost() + "ms (>=" + exceedCostTS + ")";
            Exception e = new Exception(msg);
            logger.warn(msg, e);
        }
    }

    /**
     * Only queues and notifies; the maps are updated on the stat thread.
     */
    public static void stat(Cost cost) {
        synchronized (lock) {
            tempList.add(cost);
            lock.notify();
        }
    }

    /**
     * Takes the buffer under its own monitor, which aggregate2Map also holds, so one aggregated
     * batch is never split across two reports.
     */
    public static Map<String, Map<String, CostData>> consumeForReport() {
        Map<String, Map<String, CostData>> map;
        synchronized (consumeTempMap) {
            map = new HashMap<>(consumeTempMap);
            consumeTempMap.clear();
        }
        return map;
    }

    /**
     * Both map levels are copied, but the CostData objects are still shared with totalMap and keep
     * changing.
     */
    public static Map<String, Map<String, CostData>> getTotalStat() {
        Map<String, Map<String, CostData>> map;
        synchronized (totalMap) {
            map = new HashMap<>(totalMap.size());
            for (Map.Entry<String, Map<String, CostData>> item : totalMap.entrySet()) {
                map.put(item.getKey(), new HashMap<>(item.getValue()));
            }
        }
        return map;
    }

    /**
     * Merges all accounts into one entry per type, sorted by type name through TreeMap. For
     * example, engine_eval with 2 calls in one account and 3 in another yields times=5.
     */
    public static Map<String, CostData> getTotalStatAggregated() {
        Map<String, CostData> map = new TreeMap<>();
        synchronized (totalMap) {
            for (Map<String, CostData> values : totalMap.values()) {
                for (Map.Entry<String, CostData> item : values.entrySet()) {
                    String type = item.getKey();
                    CostData cd = map.get(item.getKey());
                    if (cd == null) {
                        cd = new CostData(type);
                        map.put(type, cd);
                    }
                    cd.aggregate(item.getValue());
                }
            }
        }
        return map;
    }

    /**
     * Runs while the stat thread holds lock, so tempList cannot change between the two passes, and
     * clearing it afterwards drops nothing.
     */
    private static void aggregate() {
        aggregate2Map(tempList, consumeTempMap);
        aggregate2Map(tempList, totalMap);
        tempList.clear();
    }

    /**
     * Creates missing account and type entries on first use, then folds the cost into that type's
     * CostData.
     */
    private static void aggregate2Map(List<Cost> costList, Map<String, Map<String, CostData>> toMap) {
        synchronized (toMap) {
            for (Cost cost : costList) {
                String accountId = cost.getAccountId();
                Map<String, CostData> typeMap = toMap.get(accountId);
                if (typeMap == null) {
                    typeMap = new HashMap<>();
                    toMap.put(accountId, typeMap);
                }

                String type = cost.getType();
                CostData cd = typeMap.get(type);
                if (cd == null) {
                    cd = new CostData(type);
                    typeMap.put(type, cd);
                }
                cd.aggregate(cost);
            }
        }
    }

}
