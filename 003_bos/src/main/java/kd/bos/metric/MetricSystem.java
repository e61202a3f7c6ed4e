/*
 * Holds the process-wide default MetricRegistry and hands out named metric wrappers backed by it.
 * The static block creates that registry through registry(domain), which also passes each new
 * registry to MetricReporter so the configured reporters start. It then registers JVM garbage
 * collection, memory, total memory ratio, three thread gauges and operating system metrics. The
 * factory methods cache each wrapper in metricMap by name, so repeated calls with one name return
 * the same object. remove deletes a name from both metricMap and the default registry.
 */
package kd.bos.metric;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.metric.core.MetricReporter;
import kd.bos.metric.core.TimerWrapper;
import kd.bos.metric.reporter.OperatingSystemMetricSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 度量系统。<br/>
 */
public class MetricSystem {

    /**
     * 默认的度量域名称
     */
    public static final String domain = "kd.metrics";

    private static Logger logger = LoggerFactory.getLogger(MetricSystem.class);

    /**
     * 注册表集合（按domain存储，Map<domain,MetricRegistry>，因为允许运行时指定domain，所以保存这个以方便使用）
     */
    private static Map<String, MetricRegistry> metricRegistryMap = new ConcurrentHashMap<>();

    /**
     * 度量集合
     */
    private static Map<String, Object> metricMap = new ConcurrentHashMap<>();

    /**
     * 注册表
     */
    private static MetricRegistry metricRegistry;

    static {
        // 本类不应该单独使用，强制使其引用配置模块先初始化，以保证配置优先级最高
        try {
            Class.forName("kd.bos.config.client.ConfigurationFactory");
        } catch (Exception e) {
            // If the configuration class cannot be loaded, the failure is only logged and the
            // default registry is still built below.
            logger.warn("MetricSystem static error:", e);
        }

        // Building the default registry here also starts its reporters, so each JVM metric
        // registered below is reported from the moment it is added.
        metricRegistry = registry(domain);
        metricRegistry.register("kd.metrics.jvm.gc", new GarbageCollectorMetricSet());
        metricRegistry.register("kd.metrics.jvm.memory", new MemoryUsageGaugeSet());
        metricRegistry.register("kd.metrics.jvm.memory.total.usage", new MemoryUsagePercentRatio());
        // the thread figures that alarms watch (the set's "deadlocks" gauge is a set of names, not a number)
        Map<String, com.codahale.metrics.Metric> threads = new ThreadStatesGaugeSet().getMetrics();
        for (String name : new String[]{"count", "blocked.count", "deadlock.count"}) {
            metricRegistry.register("kd.metrics.jvm.thread." + name, threads.get(name));
        }
        metricRegistry.register("kd.metrics.jvm.system", new OperatingSystemMetricSet());

    }

    /**
     * 生成度量采集工具集，appDomain即JMX中的domain信息，方便统一命名。通常为类名，也可以指定字符串等任何唯一名称。
     *
     * @param appDomain 度量域,通常为类名或者是（业务含义的）字符串名称，必须在同一个AppDomain下唯一。用于JMX导出时的名称前缀
     * @return MetricRegistry
     */
    public static MetricRegistry registry(String appDomain) {
        // Creates at most one registry per domain. The first caller for a name builds it and
        // registers it with MetricReporter inside computeIfAbsent; later calls with that name get
        // the same instance and do not start reporters again.
        return metricRegistryMap.computeIfAbsent(appDomain, name -> {
            // 有几个注册表，就需要几次注册过程（性能可忽略）
            MetricRegistry registry = new MetricRegistry();

            // 注册到JMX，可用于JMX远程监控，也可以转向其他系统上报
            MetricReporter.register(name, registry);

            return registry;
        });
    }

    /**
     * 获得默认的度量类名域注册表
     *
     * @return MetricRegistry
     */
    public static MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    /**
     * 删除指定指标
     *
     * @param name
     * @return
     */
    public static boolean remove(String name) {
        // Only names created through this class are removed, and only from the default registry.
        // The JVM metrics from the static block are not in metricMap, so removing one of them
        // returns false and leaves it registered.
        Object o = metricMap.remove(name);
        if (o != null) {
            return metricRegistry.remove(name);
        }
        return false;
    }

    /**
     * 注册一个仪表盘。这里只是作为仪表盘的一个简单类包装，该仪表盘也可以由其他第三方模块的同类进行包装。
     * 注意：仪表盘名称不能变。即在仪表盘生命周期内，即使其监控的值改变了，其名称也是不能变的。
     *
     * @param name  仪表盘名称
     * @param gauge 仪表盘实例
     */
    @Deprecated
    public static <T> void registerGauge(String name, Gauge<T> gauge) {
        // Adapts the old signature by wrapping the given instance in a supplier that returns it on
        // every call.
        gauge(name, () -> gauge);
    }

    /**
     * 注册一个仪表盘。这里只是作为仪表盘的一个简单类包装，该仪表盘也可以由其他第三方模块的同类进行包装。
     * 注意：仪表盘名称不能变。即在仪表盘生命周期内，即使其监控的值改变了，其名称也是不能变的。
     * @param name
     * @param gaugeSupplier
     * @param <T>
     */
    public static <T> void gauge(String name, Supplier<Gauge<T>> gaugeSupplier) {
        // A name already tracked here is rejected. A name registered directly in the registry is
        // rejected by register itself, which also throws IllegalArgumentException.
        if (metricMap.containsKey(name)) {
            throw new IllegalArgumentException(name + " is already used for a different instance of metric");
        }

        Object result = metricRegistry.register(name, new com.codahale.metrics.Gauge<T>() {
            @Override
            public T getValue() {
                // The supplier is called on every read, so the gauge it hands back may differ
                // between reads. A null result makes this read throw at report time, not at
                // registration.
                return gaugeSupplier.get().getValue();
            }
        });
        // The registry's adapter is stored rather than the caller's gauge; remove only checks that
        // some entry exists under the name.
        metricMap.put(name, result);
    }

    /**
     * Returns the Gauger kept under the name, creating and registering it on first use. Its value
     * is null until setValueSupplier is called, and the supplier can be replaced at any time. If
     * the name holds another kind of metric, the cast fails with ClassCastException.
     */
    public static <T> Gauger<T> gauger(String name){
        return (Gauger<T>) metricMap.computeIfAbsent(name, key -> {
            final Gauger<T> gauger = new Gauger<>();
            // The registry keeps an adapter that reads the Gauger on each poll, so reporters
            // always see the latest supplier's value.
            metricRegistry.gauge(name, () -> new com.codahale.metrics.Gauge() {
                @Override
                public Object getValue() {
                    return gauger.getValue();
                }
            });
            return gauger;
        });
    }

    /**
     * 获得一个计数器实例。
     *
     * @param name Counter名称
     * @return Counter实例
     */
    public static Counter counter(String name) {
        // Wraps the registry counter once per name. Asking for a name already used by another
        // metric kind fails on the cast.
        return (Counter) metricMap.computeIfAbsent(name, key -> new Counter(metricRegistry.counter(key)));
    }


    /**
     * 获得一个 Meter 实例。
     *
     * @param name Meter名称
     * @return Meter实例
     */
    public static Meter meter(String name) {
        // Same caching as counter: one Meter wrapper per name, created from the registry meter on
        // the first call.
        return (Meter) metricMap.computeIfAbsent(name, key -> new Meter(metricRegistry.meter(key)));
    }

    /**
     * 获得一个 Timer 实例。
     *
     * @param name Timer名称
     * @return Timer实例
     */
    public static Timer timer(String name) {
        // The registry timer is wrapped in TimerWrapper once per name, and the cached object is
        // returned as a Timer.
        return (Timer) metricMap.computeIfAbsent(name, key -> {
            com.codahale.metrics.Timer timer = metricRegistry.timer(key);
            return new TimerWrapper(timer);
        });
    }

    /**
     * 获得一个 Histogram 实例。
     *
     * @param name Histogram名称
     * @return Histogram实例
     */
    public static Histogram histogram(String name) {
        // One Histogram wrapper per name over the registry histogram. A name held by another kind
        // fails on the cast.
        return (Histogram) metricMap.computeIfAbsent(name, key -> new Histogram(metricRegistry.histogram(key)));
    }
}
