/*
 * Checks that LogReporter writes aggregated cost statistics to the kingscript log, and that
 * Env.autoSetupEnv fills in the store system properties. A Logback ListAppender on the named
 * logger captures events in memory, so the test can search their formatted text.
 */
package kd.sdk.kingscript.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import kd.sdk.kingscript.config.Env;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.report.LogReporter;
import kd.sdk.kingscript.monitor.report.ReportService;
import kd.sdk.kingscript.performance.Collector;

class ReportServiceTest {

    @Test
    void logReporterReportsCostStatistics() throws InterruptedException {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(Logs.KINGSCRIPT_LOG_NAME)).addAppender(appender);
        // The reporter class and a 100 ms interval are given as system properties before start.
        System.setProperty(ReportService.REPORTERS, LogReporter.class.getName());
        System.setProperty(ReportService.INTERVAL, "100");
        ReportService.start();
        try {
            // Two costs of the same type must later be reported as one entry with "times":2.
            Collector.cost("report_test", "first").close();
            Collector.cost("report_test", "second").close();
            // Reporting runs on its own schedule, so the test polls for up to 10 seconds instead
            // of asserting at once.
            long deadline = System.currentTimeMillis() + 10000;
            while (!reported(appender) && System.currentTimeMillis() < deadline) {
                // a queued cost is aggregated at the next cost's notify
                Collector.cost("report_tick", "tick").close();
                Thread.sleep(50);
            }
            assertTrue(reported(appender));
        } finally {
            ReportService.stop();
        }
    }

    private static boolean reported(ListAppender<ILoggingEvent> appender) {
        synchronized (appender.list) {
            // The type and the count must appear in the same message, so a report for any other
            // type never matches.
            return appender.list.stream().anyMatch(e -> e.getFormattedMessage().contains("\"type\":\"report_test\"")
                    && e.getFormattedMessage().contains("\"times\":2"));
        }
    }

    @Test
    void autoSetupEnvSwitchesOnCosmicDefaults() {
        // The assertions pin the exact property values that autoSetupEnv must set.
        Env.autoSetupEnv();
        assertTrue(Env.isKingScriptEnable());
        assertEquals("DB", System.getProperty("kingscript.store"));
        assertEquals("kd.bos.form.plugin.KingScriptStore", System.getProperty("kingscript.store.db.class"));
        assertEquals("kd.sdk.bos.config.ScriptVersionStoreOfRedis", System.getProperty("kingscript.script.version.store"));
    }
}
