/*
 * Starts the MC data server from stubs and a fresh in-process ZooKeeper. It stores one set of flow
 * rules and one set of degrade rules in MC, then builds DegradeHandler and FlowHandler. Their
 * start threads copy the rules into ZooKeeper. The test waits for those threads by name, then
 * expects one child node per rule id under each rule path.
 */
package kd.bos.eye.api.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.zk.ZKFactory;
import stubs.mc.MCDataServer;

/**
 * At the console's start FlowHandler and DegradeHandler (as EyeInstaller builds them) copy their rules
 * from MC (the data service stand-in of stubs) into ZooKeeper, here a new one without the rule paths.
 * Its own JVM, so these handlers are the first and make the rule data sources; the degrade one first, so
 * its start thread deletes the rule path right after making them.
 */
class ArmorRuleCopyTest {

    @Test
    void flowAndDegradeRulesAreCopiedFromMcAtStart() throws Exception {
        // Port 0 lets the stub pick a free port, read back through getUrl().
        MCDataServer mc = new MCDataServer(0);
        mc.start();
        // The try block closes ZooKeeper. The finally block stops MC even when an assertion fails.
        try (TestingServer zk = new TestingServer(true)) {
            System.setProperty("configUrl", zk.getConnectString());
            System.setProperty("clusterName", "eyetest");
            System.setProperty("mc.server.url", mc.getUrl());
            // the monitor DB is set: DBHelper keeps that here once it has read the DB config
            System.setProperty("isDBConfigured", "true");
            // Two flow rules with ids 1 and 2, and one degrade rule with id 3, each set stored as
            // one JSON value under its rule type.
            toMc(Grocery.FLOW_RULE_TYPE, "[{\"id\":\"1\",\"resource\":\"a\",\"grade\":1,\"count\":5},{\"id\":\"2\",\"resource\":\"b\",\"grade\":1,\"count\":9}]");
            toMc(Grocery.DEGRADE_RULE_TYPE, "[{\"id\":\"3\",\"resource\":\"c\",\"grade\":2,\"count\":3,\"timeWindow\":10}]");
            new DegradeHandler();
            new FlowHandler();
            // Joins each live thread named InitFlowRule or InitDegradeRule for up to 30 s. Only
            // threads alive at this moment are seen.
            for (Thread start : Thread.getAllStackTraces().keySet()) {
                if (start.getName().matches("Init(Flow|Degrade)Rule")) {
                    start.join(30000);
                }
            }
            CuratorFramework client = ZKFactory.getZKClient(zk.getConnectString());
            String rules = "/eyetest/runtime/monitor/config/armorRule/";
            // Children come back in no set order, so they are sorted before the comparison.
            assertEquals(List.of("1", "2"), client.getChildren().forPath(rules + "flowRule").stream().sorted().toList());
            assertEquals(List.of("3"), client.getChildren().forPath(rules + "degradeRule"));
        } finally {
            mc.stop();
        }
    }

    private static void toMc(String ruleType, String rules) {
        // Writes the value into MC's data container "armor-rules-warehouse-eyetest", keyed by rule
        // type.
        MCApiUtil.getMCAPIInfo(Grocery.SET_DATA_TO_MC, true, null, Map.of("DCID", "armor-rules-warehouse-eyetest", "key", ruleType, "value", rules));
    }
}
