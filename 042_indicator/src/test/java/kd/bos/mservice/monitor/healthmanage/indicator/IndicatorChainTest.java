/*
 * Runs the health stack end to end against an in-process ZooKeeper. start() writes per-indicator
 * JSON config under the cluster's monitor path before HealthService starts. The test then holds a
 * thread inside TestDataSource.getConnection and inspects repeatedly until dbpool reaches
 * OVERLOAD. Next it hands an OutOfMemoryError to OutOfMemoryObserver and checks the oom actions,
 * the ERROR level and the paused flag.
 */
package kd.bos.mservice.monitor.healthmanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.instance.Instance;
import kd.bos.mservice.HealthService;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;
import kd.bos.mservice.monitor.items.Indicator;
import kd.bos.thread.OutOfMemoryObserver;

/**
 * Job: HealthService starts the inspection of IndicatorChain; the indicators come from
 * META-INF/services and the JMX config, their config from ZooKeeper; a DB pool wait and an OOM raise
 * the node's level (MserviceStatusManger's status), and the OOM runs its actions.
 */
class IndicatorChainTest {

    private static TestingServer server;

    /** Stands for a pool that makes callers wait in getConnection. */
    static class TestDataSource {
        /**
         * Parks the caller on the latch until the test counts it down, so the thread stays inside
         * getConnection while the inspections run.
         */
        void getConnection(CountDownLatch latch) throws InterruptedException {
            latch.await();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // true starts the server at once, so its connect string can go into the properties below.
        server = new TestingServer(true);
        System.setProperty("clusterName", "c1");
        // The /kd suffix and clusterName c1 give the first two segments of base below.
        System.setProperty("configUrl", server.getConnectString() + "/kd");
        String base = "/kd/c1/runtime/monitor/config/indicator/";
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100))) {
            client.start();
            // creatingParentsIfNeeded builds the path down to indicator/ once, so the dbpool node
            // below can be created without it.
            client.create().creatingParentsIfNeeded().forPath(base + "oom", "{\"autoRestart\":\"false\"}".getBytes(StandardCharsets.UTF_8));
            client.create().forPath(base + "dbpool", "{\"normalMaxWaitCount\":\"0\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Clears the pausedServiceByMonitor system property so it does not outlive this class.
        System.clearProperty("pausedServiceByMonitor");
        server.close();
    }

    @Test
    void inspectsIndicatorsAndRunsActions() throws Exception {
        HealthService service = new HealthService();
        service.start();
        assertTrue(service.isStarted());

        IndicatorChain chain = IndicatorChain.getInstance();
        // Keys are sorted before comparing, so the assertion does not depend on the map's
        // iteration order.
        assertEquals("[backendthread, cpu, dbpool, fullgc, memory, oom]",
                chain.getIndicators().keySet().stream().sorted().collect(Collectors.toList()).toString());

        // One thread waits for a connection: over the configured normalMaxWaitCount 0.
        CountDownLatch latch = new CountDownLatch(1);
        // The waiter must be blocked while inspecting; the finally below releases and joins it
        // even when an assertion fails.
        Thread waiter = new Thread(() -> {
            try {
                new TestDataSource().getConnection(latch);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        waiter.start();
        try {
            Indicator dbpool = chain.getIndicators().get("dbpool");
            HealthLevel level = HealthLevel.NORMAL;
            // Inspects up to 10 times and stops once dbpool reports OVERLOAD, since the waiter may
            // not be blocked at the first inspection; level keeps the last inspect's result.
            for (int i = 0; i < 10 && dbpool.getHealthLevel() != HealthLevel.OVERLOAD; i++) {
                level = IndicatorsInspect.inspect();
            }
            assertEquals(HealthLevel.OVERLOAD, dbpool.getHealthLevel());
            // Compared with >= because the node level may be higher than dbpool's when another
            // indicator is worse.
            assertTrue(level.getLevel() >= HealthLevel.OVERLOAD.getLevel());
        } finally {
            latch.countDown();
            waiter.join();
        }

        // Hands an OutOfMemoryError straight to the observer, so no heap is actually exhausted.
        OutOfMemoryObserver.onOutOfMemory(new OutOfMemoryError("test"));
        Indicator oom = chain.getIndicators().get("oom");
        // autoRestart is off by the ZooKeeper config, so no restart is asked for.
        List<String> actions = oom.actionsWhenExceptions().stream().map(a -> a.getClass().getSimpleName())
                .collect(Collectors.toList());
        assertEquals("[PauseAction, DumpAction]", actions.toString());
        // The inspection after the OOM yields ERROR, which the node status then holds, and the
        // monitor's pause flag is set.
        assertEquals(HealthLevel.ERROR, IndicatorsInspect.inspect());
        assertEquals(HealthLevel.ERROR, MserviceStatusManger.getMserviceStatus().getNodeHealthLevel());
        assertTrue(Instance.isPausedServiceByMonitor());
    }
}
