/*
 * Exposes operating-system and class-loading figures as Dropwizard gauges keyed as group.field.
 * Each gauge calls its MXBean on every read, so the values are live. The used figures are computed
 * as total minus free rather than read directly.
 */
package kd.bos.metric.reporter;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OperatingSystemMetricSet implements MetricSet {
    private final OperatingSystemMXBean operatingSystemMXBean;
    private final ClassLoadingMXBean classLoadingMXBean;

    public OperatingSystemMetricSet() {
        // The cast requires the platform bean to be the com.sun.management subtype, and on a JVM
        // where it is not, construction throws ClassCastException.
        this((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(),
                ManagementFactory.getClassLoadingMXBean());
    }

    public OperatingSystemMetricSet(com.sun.management.OperatingSystemMXBean operatingSystemMXBean,
                                    java.lang.management.ClassLoadingMXBean classLoadingMXBean) {
        this.operatingSystemMXBean = operatingSystemMXBean;
        this.classLoadingMXBean = classLoadingMXBean;
    }

    @Override
    public Map<String, Metric> getMetrics() {
        final Map<String, Metric> gauges = new HashMap<>(16);

        gauges.put(MetricRegistry.name("cpuLoadAvg", "mean"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                // getProcessCpuLoad returns a fraction from 0.0 to 1.0, so 0.25 is reported as
                // 25.0. This is the current reading, not an average computed here, and a negative
                // result meaning unavailable stays negative.
                return operatingSystemMXBean.getProcessCpuLoad() * 100;
            }
        });

        gauges.put(MetricRegistry.name("physicalMemory", "total"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getTotalPhysicalMemorySize();
            }
        });

        gauges.put(MetricRegistry.name("physicalMemory", "free"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getFreePhysicalMemorySize();
            }
        });

        gauges.put(MetricRegistry.name("physicalMemory", "used"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                // Total and free come from two separate calls, so the difference can drift if
                // memory changes between them. With 16 GiB total and 4 GiB free, the gauge reports
                // 12 GiB in bytes.
                return operatingSystemMXBean.getTotalPhysicalMemorySize() - operatingSystemMXBean.getFreePhysicalMemorySize();
            }
        });

        gauges.put(MetricRegistry.name("swapSpace", "total"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getTotalSwapSpaceSize();
            }
        });

        gauges.put(MetricRegistry.name("swapSpace", "free"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getFreeSwapSpaceSize();
            }
        });

        gauges.put(MetricRegistry.name("swapSpace", "used"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                // Computed like used physical memory, so the same two-read caveat applies.
                return operatingSystemMXBean.getTotalSwapSpaceSize() - operatingSystemMXBean.getFreeSwapSpaceSize();
            }
        });

        gauges.put(MetricRegistry.name("LoadedClassCount", "value"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                // This counts the classes loaded right now, not all classes ever loaded, so it can
                // fall after unloading.
                return classLoadingMXBean.getLoadedClassCount();
            }
        });

        return Collections.unmodifiableMap(gauges);
    }
}
