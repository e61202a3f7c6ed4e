/*
 * Starts and tracks metric reporters for every registered MetricRegistry. register records a
 * registry with its domain and starts each reporter type named in the metrics.reporter.types
 * system property. elasticsearch is always added to that list. startRepoter maps a type name to a
 * built-in builder, or to an extension found through ExtensionFactory. Each successful start
 * records the reporter under its type and the type under its registry; stop and start use those
 * maps to close or add one type across all registries. A listener installed at class load passes
 * new type lists to typesChanged. hawatch is switched only by startHAWatch and stopHAWatch.
 */
package kd.bos.metric.core;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Reporter;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.jmx.JmxReporter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.Closeable;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.encrypt.Encrypters;
import kd.bos.extension.ExtensionFactory;
import kd.bos.metric.reporter.Report;
import kd.bos.metric.reporter.cloudmetric.CloudMetricReporter;
import kd.bos.metric.reporter.cloudmetric.measurements.Sender;
import kd.bos.metric.reporter.common.CommonMetricsRepoter;
import kd.bos.metric.reporter.elasticsearch.ElasticSearchReporter;
import kd.bos.metric.reporter.kafka.KafkaReporter;
import kd.bos.metric.reporter.spi.SPIReport;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

import metrics_influxdb.HttpInfluxdbProtocol;
import metrics_influxdb.InfluxdbReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricReporter {

    /**
     * Maps each type name to the reporters started under it, one per registry start. Its keys are
     * what isRunning and typesChanged treat as running, and a type whose start threw never gets an
     * entry.
     */
    private static final Multimap<String, Reporter> runningReporters = Multimaps
            .synchronizedSetMultimap(HashMultimap.create());

    /**
     * Maps each registry to the type names currently reporting it. start(type) uses this to skip
     * registries that already have the type, and stop(type) clears the type from every registry.
     */
    private static final Multimap<MetricRegistry, String> runningRegistries = Multimaps
            .synchronizedSetMultimap(HashMultimap.create());

    /**
     * Holds every registry passed to register, mapped to its domain. Nothing removes entries, so a
     * type started later through typesChanged or startHAWatch reaches all of them. The domain is
     * also used as the JMX domain.
     */
    private static final ConcurrentHashMap<MetricRegistry, /* domain */String> allRegistries =
            new ConcurrentHashMap<MetricRegistry, String>();

    private static final String INFLUX_DB = "influxdb";

    private static final String CLOUD_METRIC = "cloudmetric";

    private static final String HA_WATCH = "hawatch";

    private static final String KAFKA = "kafka";

    private static final String ELASTICSEARCH = "elasticsearch";

    private static final String CONFIG_KEY = "metrics.reporter";

    /**
     * Holds the reporter type list, separated by commas or line breaks. It is read whenever a
     * registry is registered and is also watched for changes.
     */
    private static final String CONFIG_KEY_TYPES = "metrics.reporter.types";

    private static final String CONFIG_KEY_INFLUX_DB = "metrics.reporter.influxdb";

    private static final String CONFIG_KEY_CLOUD_METRIC = "metrics.reporter.cloudmetric";

    private static final String CONFIG_KEY_HA_WATCH = "metrics.reporter.hawatch";

    private static final String CONFIG_KEY_KAFKA = "metrics.reporter.kafka";

    private static final String CONFIG_KEY_ELASTICSEARCH = "metrics.reporter.elasticsearch";

    private static final String NOT_CONFIGURED = " not configured.";

    private static final String UNKNOWN = "Unknown";

    private static final String CLUSTER_NAME = "clusterName";

    private static final String APP_NAME = "appName";

    private static final String KD_METRICS = "kdmetrics";

    private static final String CATEGORY = "category";

    private static final String METRIC_FILTER = "metricFilter";

    private static final String INTERVAL = "interval";

    private static final String CLIENT_IP = "clientIp";

    private static final String CLIENT_HOST_NAME = "clientHostName";

    private static final String METRIC_TAGS = "metricTags";

    private static Logger logger = LoggerFactory.getLogger(MetricReporter.class);

    /**
     * Host name sent as a tag by the remote reporters. It comes from the dockerHostName system
     * property when set, otherwise from the local host lookup, and stays null if that lookup
     * fails.
     */
    private static String clientHostName;

    static {
        // The listener is installed before the host name is resolved.
        initListener();
        clientHostName = System.getProperty("dockerHostName");
        if (clientHostName == null) {
            try {
                clientHostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                logger.warn("MetricReporter static error:", e);
            }
        }
    }

    /**
     * Parses the current type list, which defaults to jmx alone. Entries are split on commas,
     * carriage returns or line feeds, then trimmed; blanks are dropped and the set merges
     * duplicates. elasticsearch is always added. Example: "jmx, kafka" followed by "influxdb" on a
     * new line gives jmx, kafka, influxdb and elasticsearch.
     */
    private final static Set<String> getConfigedReporters() {
        String types = System.getProperty(CONFIG_KEY_TYPES, "jmx");
        types = types.trim();
        HashSet<String> sets = new HashSet<String>();
        // 逗号分隔
        for (String report : types.split(",|\r|\n")) {
            if (report.trim().length() > 0) {
                sets.add(report.trim());
            }
        }
        sets.add(ELASTICSEARCH);
        return sets;
    }

    /**
     * Registers a callback for changes to metrics.reporter.types. The new value is cast to String
     * and handed to typesChanged.
     */
    private static void initListener() {
        // 配置类型通知
        ConfigurationUtil.observeChange(CONFIG_KEY_TYPES, (key, newValue) -> {
            typesChanged((String) newValue);
        });
    }

    /**
     * Applies a new type list as a difference against what is running. It parses the list the same
     * way as getConfigedReporters, keeping elasticsearch, then stops each running type not listed
     * (except hawatch) and starts each listed type not running. Example: with jmx and
     * elasticsearch running, the value "influxdb" stops jmx and starts influxdb on every registry.
     * A type whose earlier start failed has no running entry, so each change retries it.
     */
    private static void typesChanged(String types) {
        HashSet<String> sets = new HashSet<String>();
        // 逗号分隔
        for (String report : types.split(",|\r|\n")) {
            if (report.trim().length() > 0) {
                sets.add(report.trim());
            }
        }
        sets.add(ELASTICSEARCH);

        // 复制一份，避免停止时修改正在遍历的集合
        Set<String> runningSet = new HashSet<String>(runningReporters.keySet());
        // 停止已移除的配置
        runningSet.stream().filter(type -> !sets.contains(type) && !HA_WATCH.equals(type)).forEach(MetricReporter::stop);
        // 启动增加的配置
        sets.stream().filter(type -> !runningSet.contains(type)).forEach(MetricReporter::start);
    }

    /**
     * Starts hawatch on all known registries unless a hawatch reporter is already running.
     * typesChanged never stops this type, so only stopHAWatch ends it.
     */
    public static void startHAWatch() {
        if (!isRunning(HA_WATCH)) {
            start(HA_WATCH);
        }
    }

    public static void stopHAWatch() {
        if (isRunning(HA_WATCH)) {
            stop(HA_WATCH);
        }
    }

    /**
     * A type counts as running while at least one reporter is stored under it.
     */
    private static boolean isRunning(String type) {
        return runningReporters.containsKey(type);
    }

    /**
     * Closes every reporter of the type. A failed close is logged and the loop continues. The type
     * is then removed from each registry's running set, so a later start(type) covers every
     * registry again.
     */
    private static void stop(String type) {
        runningReporters.removeAll(type).stream().forEach(reporter -> {
            try {
                ((Closeable)reporter).close();
            } catch (Exception e) {

                logger.error("MetricReporter stop error:",e);
            }
        });

        allRegistries.keySet().stream().forEach(registry -> {
            runningRegistries.remove(registry, type);
        });
    }

    /**
     * Starts the type for each known registry that is not already reporting it. A registry whose
     * start failed is still missing the type, so the next call tries it again.
     */
    private static void start(String type) {
        allRegistries.keySet().stream().filter(registry -> !runningRegistries.containsEntry(registry, type))
            .forEach(registry -> start(registry, type));
    }

    private static void start(MetricRegistry registry, String reporter) {
        String domain = allRegistries.get(registry);
        startRepoter(reporter, domain, registry);
    }

    /**
     * Called when a registry is created. The registry and its domain are recorded first so later
     * type changes include it, then every configured type is started for it. runningRegistries is
     * not consulted, so registering one registry twice starts a second reporter of each type.
     */
    public static void register(String domain, MetricRegistry registry) {
        allRegistries.put(registry, domain);
        Set<String> reporters = getConfigedReporters();
        for (String reporter : reporters) {
            startRepoter(reporter, domain, registry);
        }
    }

    /**
     * Lower-cases the type and dispatches it. The six built-in names use their own builders, and
     * any other name is looked up as an extension. A failed start shows only in the log and leaves
     * the type unrecorded for that registry.
     */
    private static void startRepoter(String reporter, String domain, MetricRegistry registry) {
        reporter = reporter.toLowerCase();
        switch (reporter) {
            case "jmx":
                reportJmx(domain, registry);
                break;
            case INFLUX_DB:
                reportInfluxdb(domain, registry);
                break;
            case CLOUD_METRIC:
                reportCloudMetric(domain, registry);
                break;
            case HA_WATCH:
                reportHaWatch(domain, registry);
                break;
            case KAFKA:
                reportKafka(domain, registry);
                break;
            case ELASTICSEARCH:
                reportElasticsearch(domain, registry);
                break;
            default:
                reportBySPI(reporter, domain, registry);
        }
    }

    /**
     * Builds a CloudMetric reporter from the properties text in metrics.reporter.cloudmetric.
     * Without that property it logs an error and starts nothing. Any exception, such as a
     * non-numeric interval, is logged as a warning and returns false before anything is recorded
     * as running.
     */
    private static boolean reportCloudMetric(String domain, MetricRegistry registry) {
        try {
            String config = System.getProperty(CONFIG_KEY_CLOUD_METRIC);
            if (config == null) {
                logger.error(CONFIG_KEY_CLOUD_METRIC + NOT_CONFIGURED);
                return false;
            }

            String clusterName = System.getProperty(CLUSTER_NAME, UNKNOWN);
            String appName = System.getProperty(APP_NAME, UNKNOWN);
            String clientIp = NetAddressUtils.getLocalIpAddress();

            Properties props = new Properties();
            // The property value is parsed as java.util.Properties text, so url, token, category,
            // metricFilter, interval and metricTags are given as key=value lines.
            props.load(new StringReader(config));
            String url = props.getProperty("url");
            String token = props.getProperty("token", "");
            String category = props.getProperty(CATEGORY, KD_METRICS);
            MetricFilter metricFilter = createMetricFilter(props.getProperty(METRIC_FILTER));
            int interval = Integer.parseInt(props.getProperty(INTERVAL, "30")); // 30秒一次

            CloudMetricReporter.Builder builder =
                    CloudMetricReporter.forRegistry(registry).url(url).category(category)
                            .convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS)
                            .filter(metricFilter).skipIdleMetrics(false).token(token)
                            .tag(CLUSTER_NAME, clusterName).tag(APP_NAME, appName).tag(CLIENT_IP, clientIp)
                            .tag(CLIENT_HOST_NAME, clientHostName);

            // metricTags is a comma-separated list of system property names. Each becomes a tag
            // whose value is that property, or Unknown when it is unset. Example: metricTags=zone
            // adds a tag zone holding System.getProperty("zone").
            String metricTagsStr = props.getProperty(METRIC_TAGS, "");
            String[] metricTags = metricTagsStr.split(",");
            for (String tag : metricTags) {
                if (!StringUtils.isEmpty(tag)) {
                    String value = System.getProperty(tag, UNKNOWN);
                    builder.tag(tag, value);
                }
            }

            // Thread-context values are read once, from the registering thread's ThreadTruck, so
            // these tags stay fixed for this reporter's life. Keys with no value are skipped.
            for(String key : MetricTags.threadKeys){
                String value = (String) ThreadTruck.get(key);
                if(value != null){
                    builder.tag(key, value);
                }
            }

            ScheduledReporter reporter = builder.build();
            // From here the reporter pushes every interval seconds. It is recorded only after
            // start returns.
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(CLOUD_METRIC, reporter);
            runningRegistries.put(registry, CLOUD_METRIC);
            return true;
        } catch (Exception t) {
            logger.warn("error when report to cloudmetric", t);
            return false;
        }
    }

    /**
     * Turns a list of metric names into an exact-match filter; null means every metric is
     * reported. Names are split on semicolons or commas and trimmed, so "a.count; b.rate,c" admits
     * only a.count, b.rate and c. There is no prefix or pattern matching, and an empty value
     * yields a set that holds only the empty name.
     */
    private static MetricFilter createMetricFilter(String value) {
        if (value == null) {
            return MetricFilter.ALL;
        }

        String[] parts = value.split(";|,");
        HashSet<String> set = new HashSet<String>();
        for (String part : parts) {
            set.add(part.trim());
        }
        return new MetricFilter() {
            @Override
            public boolean matches(String name, Metric metric) {
                return set.contains(name);
            }
        };

    }

    /**
     * Builds an InfluxDB reporter over HTTP from metrics.reporter.influxdb. host and port are
     * required, and a missing port fails parseInt and is logged. The password goes through
     * Encrypters.decode, db defaults to kdmetrics and interval to 30 seconds. Every metric is
     * sent, because metricFilter and metricTags are not read for this type.
     */
    private static boolean reportInfluxdb(String domain, MetricRegistry registry) {
        try {
            String config = System.getProperty(CONFIG_KEY_INFLUX_DB);
            if (config == null) {
                logger.error(CONFIG_KEY_INFLUX_DB + NOT_CONFIGURED);
                return false;
            }

            String clusterName = System.getProperty(CLUSTER_NAME, UNKNOWN);
            String appName = System.getProperty(APP_NAME, UNKNOWN);
            String clientIp = NetAddressUtils.getLocalIpAddress();

            Properties props = new Properties();
            props.load(new StringReader(config));
            String host = props.getProperty("host");
            int port = Integer.parseInt(props.getProperty("port"));
            String user = props.getProperty("user");
            String password = props.getProperty("password");
            password = Encrypters.decode(password);

            String db = props.getProperty("db", KD_METRICS);
            int interval = Integer.parseInt(props.getProperty("interval", "30")); // 30秒一次

            InfluxdbReporter.Builder builder = InfluxdbReporter.forRegistry(registry)
                    .protocol(new HttpInfluxdbProtocol("http", host, port, user, password, db))
                    .convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS)
                    .filter(MetricFilter.ALL).skipIdleMetrics(false)
                    .tag(CLUSTER_NAME, clusterName).tag(APP_NAME, appName).tag(CLIENT_IP, clientIp)
                    .tag(CLIENT_HOST_NAME, clientHostName);

            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(INFLUX_DB, reporter);
            runningRegistries.put(registry, INFLUX_DB);
            return true;
        } catch (Exception t) {
            logger.error("error when report to influxdb", t);
            return false;
        }
    }

    /**
     * Builds the hawatch reporter, whose configuration defaults to category=kdmetrics. It uses a
     * metricFilter and metricTags like cloudmetric, but adds no thread-context tags.
     */
    private static boolean reportHaWatch(String domain, MetricRegistry registry) {
        try {
            String config = System.getProperty(CONFIG_KEY_HA_WATCH, "category=kdmetrics");
            if (config == null) {
                logger.error(CONFIG_KEY + NOT_CONFIGURED);
                return false;
            }

            String clusterName = System.getProperty(CLUSTER_NAME, UNKNOWN);
            String appName = System.getProperty(APP_NAME, UNKNOWN);
            String clientIp = NetAddressUtils.getLocalIpAddress();

            Properties props = new Properties();
            props.load(new StringReader(config));

            // The interval property is not read for this type.
            int interval = 10;// 10秒一次
            String category = props.getProperty(CATEGORY, KD_METRICS);
            MetricFilter metricFilter = createMetricFilter(props.getProperty(METRIC_FILTER));

            Class<?> clz = Class.forName("kd.bos.ha.watch.reporter.HaWatchSender");
            // The sender class is loaded by name at run time and needs a no-argument constructor
            // and the Sender type. If the class is absent, or either condition fails, the
            // exception is logged and nothing starts.
            Sender sender = (Sender)clz.newInstance();

            CommonMetricsRepoter.Builder builder = CommonMetricsRepoter.forRegistry(registry).category(category)
                .convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS)
                .filter(metricFilter).withSender(sender).skipIdleMetrics(false)
                .tag(CLUSTER_NAME, clusterName).tag(APP_NAME, appName).tag(CLIENT_IP, clientIp)
                .tag(CLIENT_HOST_NAME, clientHostName);

            String metricTagsStr = props.getProperty(METRIC_TAGS, "");
            String[] metricTags = metricTagsStr.split(",");
            for (String tag : metricTags) {
                if (!StringUtils.isEmpty(tag)) {
                    String value = System.getProperty(tag, UNKNOWN);
                    builder.tag(tag, value);
                }
            }

            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(HA_WATCH, reporter);
            runningRegistries.put(registry, HA_WATCH);
            return true;
        } catch (Exception t) {
            logger.error("error when report to hawatch", t);
            return false;
        }
    }

    /**
     * Exposes the registry's metrics as JMX beans under the registry's domain; JMX needs no
     * period. There is no try block here, so a failure propagates to register and its caller.
     */
    private static void reportJmx(String domain, MetricRegistry registry) {
        JmxReporter reporter = JmxReporter.forRegistry(registry).inDomain(domain).build();
        reporter.start();
        runningReporters.put("jmx", reporter);
        runningRegistries.put(registry, "jmx");
    }

    /**
     * Builds a Kafka reporter from metrics.reporter.kafka, passing host, topic, user and password
     * to the sender. interval defaults to 15 seconds and category to kdmetrics. No thread-context
     * tags are added.
     */
    private static boolean reportKafka(String domain, MetricRegistry registry) {
        try {
            String config = System.getProperty(CONFIG_KEY_KAFKA);
            if (config == null) {
                logger.error(CONFIG_KEY + NOT_CONFIGURED);
                return false;
            }

            String clusterName = System.getProperty(CLUSTER_NAME, UNKNOWN);
            String appName = System.getProperty(APP_NAME, UNKNOWN);
            String clientIp = NetAddressUtils.getLocalIpAddress();

            Properties props = new Properties();
            props.load(new StringReader(config));
            String host = props.getProperty("host");
            String topic = props.getProperty("topic");
            String user = props.getProperty("user");
            String password = props.getProperty("password");

            int interval = Integer.parseInt(props.getProperty(INTERVAL, "15"));
            String category = props.getProperty(CATEGORY, KD_METRICS);
            MetricFilter metricFilter = createMetricFilter(props.getProperty(METRIC_FILTER));

            KafkaReporter.Builder builder = KafkaReporter.forRegistry(registry).category(category)
                .convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS)
                .filter(metricFilter).getSender(host, topic, user, password).skipIdleMetrics(false)
                .tag(CLUSTER_NAME, clusterName).tag(APP_NAME, appName).tag(CLIENT_IP, clientIp)
                .tag(CLIENT_HOST_NAME, clientHostName);

            String metricTagsStr = props.getProperty(METRIC_TAGS, "");
            String[] metricTags = metricTagsStr.split(",");
            for (String tag : metricTags) {
                if (!StringUtils.isEmpty(tag)) {
                    String value = System.getProperty(tag, UNKNOWN);
                    builder.tag(tag, value);
                }
            }

            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(KAFKA, reporter);
            runningRegistries.put(registry, KAFKA);
            return true;
        } catch (Exception t) {
            logger.error("error when report to kafka", t);
            return false;
        }
    }

    /**
     * Needs no configuration block: only the period is read, defaulting to 10 seconds, and only
     * the host-name tag is attached. Because elasticsearch is always in the type set, this
     * reporter is started for every registry.
     */
    private static boolean reportElasticsearch(String domain, MetricRegistry registry) {
        try {
            String property = System.getProperty("metrics.reporter.elasticsearch.interval", "10"); // 单位：秒
            int interval = Integer.parseInt(property);
            ElasticSearchReporter.Builder builder = ElasticSearchReporter.forRegistry(registry)
                .convertRatesTo(TimeUnit.SECONDS).convertDurationsTo(TimeUnit.MILLISECONDS)
                .skipIdleMetrics(false)
                .tag(CLIENT_HOST_NAME,clientHostName);
            ScheduledReporter reporter = builder.build();
            reporter.start(interval, TimeUnit.SECONDS);

            runningReporters.put(ELASTICSEARCH, reporter);
            runningRegistries.put(registry, ELASTICSEARCH);

            return true;

        } catch (Exception e) {
            logger.warn("Exception occurred when send metrics by elasticsearch", e);
            return false;
        }
    }

    /**
     * 通过扩展机制来创建具体的Reporter
     * @param reporterType
     * @param domain
     * @param registry
     */
    private static boolean reportBySPI(String reporterType, String domain, MetricRegistry registry) {
        // Handles any other type name through the extension mechanism. Configuration comes from
        // metrics.reporter.<type>; when it is absent, only a warning is logged and the defaults
        // apply: a 15-second interval and no filter. The Report extension registered under the
        // type name is wrapped in SPIReport, then started and recorded under that name.
        try {
            String paramConfig = new StringBuffer().append("metrics.reporter").append(".").append(reporterType).toString();
            String config = System.getProperty(paramConfig);
            Properties props = new Properties();
            if (config != null) {
                props.load(new StringReader(config));
            } else {
                logger.warn("{} not configured.", paramConfig);
            }

            int interval = Integer.parseInt(props.getProperty(INTERVAL, "15"));
            MetricFilter metricFilter = createMetricFilter(props.getProperty(METRIC_FILTER));

            ExtensionFactory<Report> extensionFactory = ExtensionFactory.getExtensionFacotry(Report.class);
            // If this returns null, the getClass call below throws and the catch logs it.
            Report report = extensionFactory.getExtension(reporterType);
            logger.info("Metrcis spi load class : {}", report.getClass().getName());
            final ScheduledReporter reporter = new SPIReport(report, registry, reporterType, metricFilter, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);

            reporter.start(interval, TimeUnit.SECONDS);
            runningReporters.put(reporterType, reporter);
            runningRegistries.put(registry, reporterType);
            return true;
        } catch (Exception e) {
            logger.warn("Exception occurred when send metrics by reportBySPI", e);
            return false;
        }
    }

}
