/*
 * Starts the console once, together with an MC stub and a local HttpServer that plays a node's
 * armor port. It registers that node in ZooKeeper, then drives the flow and degrade routes. The
 * flow test follows one rule through the route's answer, its ZooKeeper child node, the last body
 * pushed to the node and the local rule manager's effect on SphU.entry, and then checks that a
 * delete undoes each of these. The degrade test checks only the stored rule node. The pushed list
 * is shared by the server's handler threads and the tests.
 */
package kd.bos.eye.api.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.armor.core.Entry;
import kd.bos.armor.core.SphU;
import kd.bos.armor.core.slots.block.BlockException;
import kd.bos.eye.EyeTestSupport;
import kd.bos.zk.ZKFactory;
import stubs.mc.MCDataServer;

/**
 * Flow and degrade rules: a rule set in the console is stored in MC (the data service stand-in
 * of stubs), pushed to the nodes' armor port, and written to ZooKeeper, from where armor's rule
 * managers load it (the console's own JVM included).
 */
class ArmorRuleTest {

    /**
     * Each rule is one child node named by its id, under flowRule or degradeRule below this path.
     */
    private static final String RULES = "/eyetest/runtime/monitor/config/armorRule/";
    /**
     * The list is appended on HttpServer's handler threads while test threads read it, hence a
     * copy-on-write list.
     */
    private static final List<String> pushed = new CopyOnWriteArrayList<>();
    private static MCDataServer mc;
    private static HttpServer node;

    @BeforeAll
    static void start() throws Exception {
        EyeTestSupport.start();
        mc = new MCDataServer(0);
        mc.start();
        // a node's armor port: records the rules pushed to it
        node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        node.createContext("/setRules", ex -> {
            // The body is URL-decoded before it is stored, so assertions can match plain text such
            // as the "flow=[{" prefix.
            pushed.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            reply(ex, "success");
        });
        node.start();
        System.setProperty("mc.server.url", mc.getUrl());
        System.setProperty("gov.breaker.enable", "true");
        // The node's registration JSON carries the armorPort the console pushes rules to; its
        // instanceId matches the znode name written below.
        String info = "{\"appName\":\"eyeapp\",\"instanceId\":\"eyeapp-1\",\"ip\":\"127.0.0.1\",\"armorPort\":" + node.getAddress().getPort() + "}";
        // creatingParentsIfNeeded builds the missing parent path on a fresh server; create fails
        // if the node already exists, which is why this runs once per class.
        zk().create().creatingParentsIfNeeded().forPath("/eyetest/runtime/monitor/nodes/eyeapp-1", info.getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() {
        mc.stop();
        node.stop(0);
    }

    @Test
    void flowRuleReachesMcTheNodesAndTheRuleManager() throws Exception {
        // requestType 0 adds a rule; with count 0 the rule admits no entries, which lets the test
        // observe it through SphU.
        JSONObject added = EyeTestSupport.post("/eye/armor/flow",
                Map.of("requestType", 0, "resource", "eyetest.flow", "grade", 1, "count", 0, "appName", "eyeapp"));
        assertEquals(0, added.getIntValue("code"), added.toJSONString());
        JSONArray rules = added.getJSONObject("data").getJSONArray("rules");
        assertEquals("eyetest.flow", rules.getJSONObject(0).getString("resource"));
        String id = rules.getJSONObject(0).getString("id");
        // Exactly one child must exist, named by the id the route returned.
        assertEquals(List.of(id), zk().getChildren().forPath(RULES + "flowRule"));
        // Only the last push is checked, because earlier tests may already have pushed rules to
        // the node.
        assertTrue(pushed.get(pushed.size() - 1).startsWith("flow=[{"), pushed.toString());
        // The rule reaches the rule manager asynchronously through ZooKeeper, so becomes polls for
        // the effect.
        assertTrue(becomes("eyetest.flow", true), "a count 0 rule blocks the resource");

        // requestType 3 deletes the rule with this id; the answer then lists no rules and the
        // ZooKeeper child is gone.
        JSONObject deleted = EyeTestSupport.post("/eye/armor/flow",
                Map.of("requestType", 3, "id", id, "resource", "eyetest.flow"));
        assertEquals(0, deleted.getIntValue("code"), deleted.toJSONString());
        assertEquals(0, deleted.getJSONObject("data").getJSONArray("rules").size());
        assertEquals(List.of(), zk().getChildren().forPath(RULES + "flowRule"));
        assertTrue(becomes("eyetest.flow", false), "without the rule the resource passes");
    }

    @Test
    void degradeRuleIsStoredAndWrittenToZooKeeper() throws Exception {
        JSONObject added = EyeTestSupport.post("/eye/armor/degrade",
                Map.of("requestType", 0, "resource", "eyetest.degrade", "grade", 2, "count", 3, "timeWindow", 10));
        assertEquals(0, added.getIntValue("code"), added.toJSONString());
        String id = added.getJSONObject("data").getJSONArray("rules").getJSONObject(0).getString("id");
        byte[] node = zk().getData().forPath(RULES + "degradeRule/" + id);
        // The znode's bytes are the rule as JSON, so timeWindow is read back with fastjson.
        assertEquals(10, JSON.parseObject(new String(node, StandardCharsets.UTF_8)).getIntValue("timeWindow"));
    }

    /** Whether entries to the resource come to be blocked (or not) as expected within 10 s. */
    private static boolean becomes(String resource, boolean blocked) throws InterruptedException {
        // 100 tries at 100 ms apart give about 10 s; an attempt with the wrong outcome just waits
        // and tries again, and false means the state never came.
        for (int i = 0; i < 100; i++) {
            try {
                Entry entry = SphU.entry(resource);
                // Each admitted entry is exited at once, so a passing attempt leaves nothing open
                // for the next one.
                entry.exit();
                if (!blocked) {
                    return true;
                }
            } catch (BlockException e) {
                if (blocked) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * The client for the connect string in the configUrl system property.
     */
    private static CuratorFramework zk() {
        return ZKFactory.getZKClient(System.getProperty("configUrl"));
    }

    /**
     * Sends status 200 with the exact body length and then closes the exchange, which ends the
     * response.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange ex, String text) throws java.io.IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
