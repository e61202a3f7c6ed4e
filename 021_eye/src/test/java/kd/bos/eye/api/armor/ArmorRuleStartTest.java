/*
 * Starts an in-process ZooKeeper test server, points the configUrl and clusterName system
 * properties at it, and then has two pool threads call the flow and degrade rule managers'
 * getDataSource at the same instant. The test passes when both calls return a non-null data source
 * within 60 s.
 */
package kd.bos.eye.api.armor;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;

/**
 * At the console's start the flow and degrade start-up threads (FlowHandler, DegradeHandler) ask for their
 * rule data source at the same time, as the first callers in the JVM: both get the one the console's
 * DataSourceInitFunc registers. Its own JVM, so no earlier call has run the init functions.
 */
class ArmorRuleStartTest {

    @Test
    void flowAndDegradeStartThreadsBothGetTheirDataSource() throws Exception {
        // TestingServer(true) starts at once, and try-with-resources stops it when the test ends,
        // whatever the outcome.
        try (TestingServer zk = new TestingServer(true)) {
            System.setProperty("configUrl", zk.getConnectString());
            System.setProperty("clusterName", "eyetest");
            // A barrier for two releases neither thread until both have arrived, so the two first
            // calls overlap instead of running one after the other.
            CyclicBarrier together = new CyclicBarrier(2);
            ExecutorService threads = Executors.newFixedThreadPool(2);
            Future<Object> flow = threads.submit((Callable<Object>) () -> {
                together.await();
                return FlowRuleManager.getDataSource();
            });
            Future<Object> degrade = threads.submit((Callable<Object>) () -> {
                together.await();
                return DegradeRuleManager.getDataSource();
            });
            // The timed get turns a call that never returns into a failed test after 60 s instead
            // of a hung build.
            assertNotNull(flow.get(60, TimeUnit.SECONDS), "flow rule data source");
            assertNotNull(degrade.get(60, TimeUnit.SECONDS), "degrade rule data source");
            // The pool is shut down only after both results are in, so neither task is cut short.
            threads.shutdown();
        }
    }
}
