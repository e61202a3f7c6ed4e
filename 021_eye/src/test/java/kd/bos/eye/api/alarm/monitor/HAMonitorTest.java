/*
 * Runs the real HAService monitor in this JVM against strategies saved through the console, and
 * watches its effects in the monitor DB and in HAMonitor's log. The setup blocks eight threads,
 * sets a 10 s interval, saves five strategies and starts the monitor with the switch off. It
 * sleeps one interval, notes whether a record appeared, then turns the switch on. Each test polls
 * the DB with awaitRecord for the record the next checks should write. The release latch ties the
 * BLOCKED strategy to the blocked threads: counting it down makes that metric fall back under its
 * threshold.
 */
package kd.bos.eye.api.alarm.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.RecordInfo;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.ha.HAService;

/**
 * HAService as the node's HA monitor, on strategies saved through the console (ZooKeeper
 * in-process, the monitor DB on PostgreSQL), the check interval at its least, 10 s. The monitor is
 * started with the switch off; once a check would have run, the switch is turned on.
 */
class HAMonitorTest {

    /**
     * Seconds between checks. The setup's sleep and awaitRecord's deadline are both derived from
     * it.
     */
    private static final int INTERVAL = 10;
    /**
     * Shared suffix that makes this run's strategy names unique in the shared monitor DB.
     */
    private static final String RUN = String.valueOf(System.nanoTime());
    private static final String EXCEEDED = "ha-exceeded-" + RUN;
    private static final String NOT_EXCEEDED = "ha-not-exceeded-" + RUN;
    private static final String BLOCKED = "ha-blocked-" + RUN;
    private static final String ANY = "ha-any-" + RUN;
    private static final String ALL = "ha-all-" + RUN;
    private static final String HEAP = "kd.metrics.jvm.memory.heap.usage";
    private static final String THREADS = "kd.metrics.jvm.thread.count";

    /**
     * Collects every event HAMonitor logs once it is attached in start(). The tests search its
     * list for alarm and failure lines.
     */
    private static final ListAppender<ILoggingEvent> log = new ListAppender<>();
    /**
     * Frees the eight threads blocked in start(). It is counted down in the BLOCKED test and again
     * in stop(), and a second countDown has no effect.
     */
    private static final CountDownLatch release = new CountDownLatch(1);
    /**
     * The EXCEEDED record found while the switch was still off. It is asserted in a test rather
     * than in setup, so a failure shows against that test.
     */
    private static RecordInfo recordWhileOff;

    @BeforeAll
    static void start() throws Exception {
        EyeTestSupport.start();
        log.start();
        ((Logger) LoggerFactory.getLogger(HAMonitor.class)).addAppender(log);
        // Blocks eight threads before the monitor starts, so the blocked-thread count is at least
        // 8 on every check until release.
        block(release);

        assertEquals(0, EyeTestSupport.get("/eye/alarm/config/disEnableHaWatch").getIntValue("code"));
        assertEquals(0, EyeTestSupport.get("/eye/alarm/config/updateInterval?interval=" + INTERVAL).getIntValue("code"));
        // A thread count average above 100000 is not reached by this JVM, so NOT_EXCEEDED must
        // never fire.
        save(NOT_EXCEEDED, true, metric(THREADS, "Average", 100_000));
        // Any nonzero heap usage average exceeds 0.001, so EXCEEDED fires on the first check made
        // with the switch on.
        save(EXCEEDED, true, metric(HEAP, "Average", 0.001));
        // With eight threads blocked, even the minimum of the blocked count stays above 5 until
        // release.
        save(BLOCKED, true, metric("kd.metrics.jvm.thread.blocked.count", "Min", 5));
        // isAndMetric is false, so one exceeded metric is enough. Heap exceeds and the thread
        // count does not, so only a heap record is expected.
        save(ANY, false, metric(THREADS, "Max", 100_000), metric(HEAP, "Max", 0.001));
        // Same metrics as ANY but with isAndMetric true. The thread count never exceeds, so ALL
        // must never fire.
        save(ALL, true, metric(HEAP, "Max", 0.001), metric(THREADS, "Max", 100_000));
        new HAService().start();
        // One interval plus 2 s (12000 ms), so at least one check has run while the switch was
        // off.
        Thread.sleep(INTERVAL * 1000L + 2000);
        recordWhileOff = find(RecordState.ALARM, EXCEEDED);
        assertEquals(0, EyeTestSupport.get("/eye/alarm/config/enableHaWatch").getIntValue("code"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Frees the blocked threads even when the BLOCKED test did not run or failed before its
        // own countDown.
        release.countDown();
        // Cleanup goes through the console's routes, so it is skipped when base() gives none.
        if (EyeTestSupport.base() == null) {
            return;
        }
        // the monitor DB is shared: the switch back off (AlarmTest publishes it only on a change), the strategies gone
        EyeTestSupport.get("/eye/alarm/config/disEnableHaWatch");
        for (String name : List.of(EXCEEDED, NOT_EXCEEDED, BLOCKED, ANY, ALL)) {
            // Each strategy is deleted by the id that AlarmConfigDbHelper finds for its name.
            EyeTestSupport.get("/eye/alarm/config/delAlarm?id=" + AlarmConfigDbHelper.getAlarmInfoByName(name).getId());
        }
    }

    @Test
    void aStrategyTheNodeExceedsGetsItsAlarmRecordAndLogLineWhileTheSwitchIsOn() throws Exception {
        // The check that ran with the switch off must not have written a record.
        assertNull(recordWhileOff);
        RecordInfo record = awaitRecord(RecordState.ALARM, EXCEEDED);
        assertEquals(HEAP, record.getMetricName());
        assertEquals("LOW", record.getLevel());
        // HAMonitor logs "ha monitor alarm <name>: " for each firing strategy.
        assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("ha monitor alarm " + EXCEEDED + ": ")));
        assertNull(find(RecordState.ALARM, NOT_EXCEEDED));
    }

    @Test
    void aStrategyWithoutAndMetricFiresOnAnyMetricWithIt() throws Exception {
        awaitRecord(RecordState.ALARM, ANY);
        // Collects the metric names of every ALARM record of ANY. Only the metric that exceeded
        // may have one.
        List<String> metrics = AlarmRecordDbHelper.findRecordInfosByState(RecordState.ALARM.getDesc()).stream()
                .filter(r -> ANY.equals(r.getAlarmName())).map(RecordInfo::getMetricName).collect(Collectors.toList());
        assertEquals(List.of(HEAP), metrics);
        assertNull(find(RecordState.ALARM, ALL));
    }

    @Test
    void theRecordEndsWhenTheMetricFallsBackUnderTheThresholdAndAFiringAgainTakesItOver() throws Exception {
        RecordInfo alarm = awaitRecord(RecordState.ALARM, BLOCKED);
        // Ends the blocking, so the blocked count drops and Min > 5 no longer holds at the next
        // check.
        release.countDown();
        RecordInfo ended = awaitRecord(RecordState.OK, BLOCKED);
        // Ending updates the existing row to OK with a restore time rather than writing a new one.
        assertEquals(alarm.getId(), ended.getId());
        assertNotNull(ended.getRestoreTime());
        assertNull(find(RecordState.ALARM, BLOCKED));

        // One row per IP, alarm and metric (unique index), so a new firing takes the ended row over
        CountDownLatch again = new CountDownLatch(1);
        // Blocks eight new threads on a new latch, so the next check fires BLOCKED again.
        block(again);
        try {
            RecordInfo refired = awaitRecord(RecordState.ALARM, BLOCKED);
            assertEquals(alarm.getId(), refired.getId());
            // Taking the ended row over clears its restore time.
            assertNull(refired.getRestoreTime());
            assertNull(find(RecordState.OK, BLOCKED));
            // A firing that inserted a second row would run into the unique index, and the monitor
            // would log "<name> failed".
            assertTrue(log.list.stream().noneMatch(e -> e.getFormattedMessage().contains(BLOCKED + " failed")));
        } finally {
            // Frees the second set of blocked threads whatever the assertions gave.
            again.countDown();
        }
    }

    private static Map<String, Object> metric(String name, String statistic, double threshold) {
        // Every metric compares with ">" at level LOW. The threshold is passed as a double, so 5
        // becomes 5.0.
        return Map.of("metricName", name, "statistic", statistic, "compareOperater", ">", "threshold", threshold, "level", "LOW");
    }

    @SafeVarargs
    private static void save(String name, boolean andMetric, Map<String, Object>... metrics) throws Exception {
        // actionEnabled is false on every strategy, and isAndMetric is sent as a string.
        assertEquals(0, EyeTestSupport.post("/eye/alarm/config/saveAlarm", Map.of("name", name, "actionEnabled", "false",
                "isAndMetric", String.valueOf(andMetric), "metrics", List.of(metrics))).getIntValue("code"));
    }

    /** Waits at most two intervals (and the time a check takes) for the strategy's record in that state. */
    private static RecordInfo awaitRecord(RecordState state, String alarmName) throws Exception {
        // 2 × 10 × 1000 + 3000 = 23000 ms, polled every 200 ms. The assertion fails with the state
        // and name if nothing appears by then.
        long deadline = System.currentTimeMillis() + 2 * INTERVAL * 1000L + 3000;
        RecordInfo record = find(state, alarmName);
        while (record == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            record = find(state, alarmName);
        }
        assertNotNull(record, state + " record of " + alarmName);
        return record;
    }

    private static RecordInfo find(RecordState state, String alarmName) {
        // Returns the first record of that state with that strategy name, or null if there is
        // none.
        return AlarmRecordDbHelper.findRecordInfosByState(state.getDesc()).stream()
                .filter(r -> alarmName.equals(r.getAlarmName())).findFirst().orElse(null);
    }

    /** Eight threads BLOCKED on a monitor that another thread holds until release. */
    private static void block(CountDownLatch release) throws InterruptedException {
        Object lock = new Object();
        CountDownLatch held = new CountDownLatch(1);
        // The holder takes the lock, signals held and then sits inside it until release is counted
        // down.
        new Thread(() -> {
            synchronized (lock) {
                held.countDown();
                await(release);
            }
        }).start();
        // Waits until the lock is actually held, so the eight threads started next block instead
        // of passing straight through.
        held.await();
        for (int i = 0; i < 8; i++) {
            new Thread(() -> {
                synchronized (lock) {
                    // passes once released
                }
            }).start();
        }
    }

    /**
     * Waits on the latch. An interruption ends the wait early and sets the thread's interrupt flag
     * again.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
