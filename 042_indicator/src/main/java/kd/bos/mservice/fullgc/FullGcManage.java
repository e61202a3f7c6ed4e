/*
 * From class load on, listens to the GC notifications of every collector bean and keeps one
 * counter of consecutive overloaded major collections. The listener passes each collection notice
 * to onGc, which looks only at old-generation pools after the collection. Readers get the count
 * through getFullGcOverloadCount at any time. Nothing is counted until something loads this class.
 */
package kd.bos.mservice.fullgc;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import com.sun.management.GarbageCollectionNotificationInfo;

/**
 * Counts the full GC alarms in a row: a full (major) GC after which the old generation is still
 * more than 90% full. A full GC that leaves it below that clears the count.
 */
public class FullGcManage {

    private static final double OVERLOAD_RATIO = 0.9;

    /**
     * Shared between the notification listener and readers on other threads. It only ever grows by
     * one or resets to 0.
     */
    private static final AtomicInteger fullGcOverloadCount = new AtomicInteger(0);

    static {
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Collector beans that cannot emit notifications are skipped, so their collections are
            // never counted.
            if (gc instanceof NotificationEmitter) {
                ((NotificationEmitter) gc).addNotificationListener((n, handback) -> {
                    if (GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(n.getType())) {
                        onGc(GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData()));
                    }
                }, null, null);
            }
        }
    }

    private static void onGc(GarbageCollectionNotificationInfo info) {
        // Only collections whose action names a major GC count; e.g. "end of minor GC" returns
        // here.
        if (!info.getGcAction().contains("major")) {
            return;
        }
        for (Map.Entry<String, MemoryUsage> e : info.getGcInfo().getMemoryUsageAfterGc().entrySet()) {
            String pool = e.getKey();
            MemoryUsage usage = e.getValue();
            // Pools are matched by name, e.g. G1 Old Gen or Tenured Gen. A pool with an undefined
            // maximum (-1) or a maximum of 0 is skipped.
            if ((pool.contains("Old Gen") || pool.contains("Tenured")) && usage.getMax() > 0) {
                // E.g. with a 1000 MB max: 901 MB used adds one to the count, while 900 MB or less
                // resets it to 0.
                if (usage.getUsed() > usage.getMax() * OVERLOAD_RATIO) {
                    fullGcOverloadCount.incrementAndGet();
                } else {
                    fullGcOverloadCount.set(0);
                }
            }
        }
    }

    public static int getFullGcOverloadCount() {
        return fullGcOverloadCount.get();
    }
}
