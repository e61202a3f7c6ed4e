/*
 * Runs a daemon thread that waits for the configured interval, drains the statistics gathered
 * since the last drain, and hands them to each configured Reporter. start reads reporter class
 * names and the interval from system properties. The thread starts only when at least one reporter
 * was created. stop flushes one batch itself, sets the shared terminal flag and wakes the thread
 * so that it exits.
 */
package kd.sdk.kingscript.monitor.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.stat.Stat;
import kd.sdk.kingscript.performance.CostData;

import org.slf4j.Logger;

public final class ReportService {

    @ConfigurableItem(desc = "monitor reporter配置")
    public final static String REPORTERS = "kingscript.monitor.reporters";
    @ConfigurableItem(desc = "monitor report interval配置(ms)")
    public final static String INTERVAL = "kingscript.monitor.report.interval";

    /**
     * Default wait between reports is ten minutes in ms (10 * 60 * 1000 = 600000); start may
     * replace it from the INTERVAL property.
     */
    private static long ts_interval = 10 * 60 * 1000L;
    private final static Logger logger = Logs.getLogger();
    private final static Object lock = new Object();
    /**
     * Volatile so the report thread sees the write made by stop; the thread checks it before each
     * wait.
     */
    private static volatile boolean terminal = false;
    private static List<Reporter> reportList;

    private static List<Reporter> createReporters() {
        List<Reporter> list = new ArrayList<>();

        String reporters = System.getProperty(REPORTERS);
        if (reporters != null) {
            // The property is a comma-separated list of fully qualified class names. Each class
            // needs a no-arg constructor and must implement Reporter, otherwise the failure is
            // logged and that entry is skipped.
            String[] clazzArr = reporters.split(",");
            for (String s : clazzArr) {
                s = s.trim();
                if (!s.isEmpty()) {
                    try {
                        Class<?> cls = Class.forName(s);
                        Reporter reporter = (Reporter) cls.newInstance();
                        list.add(reporter);
                    } catch (Exception e) {
                        logger.warn("Create monitor reporter failed: " + s + ", cause by" + e.getMessage(), e);
                    }
                }
            }
        }
        logger.info("Create monitor reporters: " + list);

        return list;
    }

    public static void start() {
        terminal = false;
        reportList = createReporters();
        if (!reportList.isEmpty()) {
            try {
                // A non-numeric value keeps the previous interval, so "abc" leaves 600000.
                ts_interval = Long.parseLong(System.getProperty(INTERVAL, String.valueOf(ts_interval)));
            } catch (NumberFormatException e) {
                logger.warn(INTERVAL + " config is not a long value: " + System.getProperty(INTERVAL));
            }

            Thread thread = new Thread(() -> {
                logger.info("Start monitor reporter service...");
                while (true) {
                    if (terminal) {
                        return;
                    }
                    synchronized (lock) {
                        try {
                            // The wait ends after ts_interval ms or on the notify from stop. In
                            // both cases one report runs before the loop checks terminal and
                            // returns.
                            lock.wait(ts_interval);
                            report();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            thread.setDaemon(true);
            thread.setName("KingScript-Monitor-ReportService");
            thread.start();
        }
    }

    /**
     * Each call empties the interval buffer in Stat, so all reporters receive the same map and
     * each batch is delivered once. A reporter that throws is logged and does not stop the others.
     */
    private static void report() {
        Map<String, Map<String, CostData>> values = Stat.consumeForReport();
        for (Reporter reporter : reportList) {
            try {
                reporter.report(values);
            } catch (Exception e) {
                logger.error(reporter + " report error: " + e.getMessage(), e);
            }
        }
    }

    public static void stop() {
        // Reports first so that data gathered since the last interval is not lost, then sets
        // terminal and notifies to cut the current wait short.
        report();
        logger.info("Stop monitor reporter service...");
        terminal = true;
        synchronized (lock) {
            lock.notify();
        }
    }
}
