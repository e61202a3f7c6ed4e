/*
 * One fixed, shared list built at class load. The heap line is the JVM's maximum heap at that
 * moment, and both items use false for onlymservice.
 */
package kd.bos.mservice.monitor.healthmanage;

import java.util.Arrays;
import java.util.List;

/**
 * The JMX indicators of a node: the process CPU load (of 1) and the used heap (of the maximum heap).
 */
public class ServiceHealthIndicatorConfig {

    private static final ServiceHealthIndicatorConfig config = new ServiceHealthIndicatorConfig();

    /**
     * Arrays.asList gives a fixed-size list, so callers of getItems can replace items but cannot
     * add or remove any.
     */
    private final List<ServiceHealthIndicatorDef> items = Arrays.asList(
            new ServiceHealthIndicatorDef("java.lang:type=OperatingSystem", "ProcessCpuLoad", null, 1L, false),
            new ServiceHealthIndicatorDef("java.lang:type=Memory", "HeapMemoryUsage", "used",
                    Runtime.getRuntime().maxMemory(), false));

    public static ServiceHealthIndicatorConfig get() {
        return config;
    }

    public List<ServiceHealthIndicatorDef> getItems() {
        return items;
    }
}
