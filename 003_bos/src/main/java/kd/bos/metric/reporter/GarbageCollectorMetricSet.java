/*
 * Builds Dropwizard gauges for JVM garbage collection from the collector MXBeans. getGcType picks
 * the branch: if any bean name contains G1, four gauges with fixed G1 names report the latest
 * collection's duration and id through lastGcValue. Otherwise each bean gets cumulative count and
 * time gauges. Every gauge queries JMX when it is read, not when getMetrics builds it.
 */
package kd.bos.metric.reporter;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.management.openmbean.CompositeData;

import kd.bos.util.JmxUtils;

/**
 * Garbage Collector Metric Set
 *
 */

public class GarbageCollectorMetricSet implements MetricSet {
    private static final Pattern WHITESPACE = Pattern.compile("[\\s]+");
    private final List<GarbageCollectorMXBean> gcMxBeans;

    public GarbageCollectorMetricSet() {
        this(ManagementFactory.getGarbageCollectorMXBeans());
    }

    public GarbageCollectorMetricSet(Collection<GarbageCollectorMXBean> garbageCollectors) {
        // The collection is copied, so later changes to the caller's collection do not change
        // which beans are read.
        this.gcMxBeans = new ArrayList<>(garbageCollectors);
    }

    @Override
    public Map<String, Metric> getMetrics() {
        Map<String, Metric> gauges = new HashMap<>(8);

        try {
            if ("G1".equals(getGcType())) {
                // The gauges re-read LastGcInfo from JMX on every read; before the first
                // collection it is null and they report 0. "count" holds the id of the last
                // collection.
                gauges.put(MetricRegistry.name("G1-Old-Generation", "time"), (Gauge<Long>) () -> {
                    return lastGcValue("G1 Old Generation", true);
                });
                gauges.put(MetricRegistry.name("G1-Old-Generation", "count"), (Gauge<Long>) () -> {
                    return lastGcValue("G1 Old Generation", false);
                });
                // Unlike the per-bean branch, the G1 time gauges give the duration of the latest
                // collection only, not a running total.
                gauges.put(MetricRegistry.name("G1-Young-Generation", "time"), (Gauge<Long>) () -> {
                    return lastGcValue("G1 Young Generation", true);
                });
                gauges.put(MetricRegistry.name("G1-Young-Generation", "count"), (Gauge<Long>) () -> {
                    return lastGcValue("G1 Young Generation", false);
                });
            } else {
                for (final GarbageCollectorMXBean gc : gcMxBeans) {
                    // Runs of whitespace become hyphens, so a bean named PS Scavenge yields the
                    // keys PS-Scavenge.count and PS-Scavenge.time.
                    final String name = WHITESPACE.matcher(gc.getName()).replaceAll("-");
                    // These gauges query the bean live on every read.
                    gauges.put(MetricRegistry.name(name, "count"), (Gauge<Long>) () -> {
                        return gc.getCollectionCount();
                    });
                    gauges.put(MetricRegistry.name(name, "time"), (Gauge<Long>) () -> {
                        return gc.getCollectionTime();
                    });
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // If building fails part way, the map keeps the gauges added before the failure, possibly
        // none, and the returned view cannot be modified.
        return Collections.unmodifiableMap(gauges);
    }

    /**
     * get Garbage Collect type
     *
     * @return Garbage Collect type
     */
    private String getGcType() {
        try {
            for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
                if (gcMxBean.getName().contains("G1")) {
                    return "G1";
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // This is also reached when the list is empty or reading a name throws, so those cases
        // fall back to per-bean gauges.
        return "default";
    }

    private static long lastGcValue(String beanName, boolean duration) {
        try {
            Object info = JmxUtils.getAtt("java.lang:type=GarbageCollector,name=" + beanName, "LastGcInfo");
            GcInfo gcInfo = info == null ? null : GcInfo.from((CompositeData) info);
            if (gcInfo == null) {
                return 0L;
            }
            return duration ? gcInfo.getDuration() : gcInfo.getId();
        } catch (Exception e) {
            // Any lookup or conversion failure, such as a bean name absent on this JVM, also gives
            // 0, which cannot be told apart from a collector that has not yet run.
            return 0L;
        }
    }
}
