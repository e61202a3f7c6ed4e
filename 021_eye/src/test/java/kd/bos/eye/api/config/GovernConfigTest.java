/*
 * Starts the console once and calls the config routes, using requestType 1 to read and 2 to save.
 * Each test checks the JSON answer and the value published as a node under
 * /eyetest/runtime/monitor/config in ZooKeeper; the switch test also checks the matching system
 * property. The RPC test first inserts its own API metadata row into PostgreSQL so the console has
 * an API to configure.
 */
package kd.bos.eye.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;
import kd.bos.zk.ZKFactory;

/**
 * Governance configuration: the monitor DB config, RPC timeouts and feature switches, each
 * kept in the monitor DB and mirrored to ZooKeeper under runtime/monitor/config.
 */
class GovernConfigTest {

    private static final String CONFIG = "/eyetest/runtime/monitor/config/";

    @BeforeAll
    static void start() throws Exception {
        EyeTestSupport.start();
    }

    @Test
    void dbConfigShowsTheConfiguredDbWithoutItsPassword() throws Exception {
        // requestType 1 reads the stored configuration.
        JSONObject data = EyeTestSupport.post("/eye/config/dbConfig", Map.of("requestType", 1)).getJSONObject("data");
        assertEquals("true", data.getString("configStatus"));
        JSONObject db = data.getJSONArray("dbConfigInfo").getJSONObject(0);
        // The entry must match the PostgreSQL setup of the KSQL_PG_* environment; the password
        // comes back only as a mask.
        assertEquals(5, db.getIntValue("dbType"));
        assertEquals(System.getenv("KSQL_PG_USER"), db.getString("userName"));
        assertEquals("******", db.getString("password"));
    }

    @Test
    void rpcTimeoutIsSavedListedAndPublished() throws Exception {
        // A nanoTime suffix gives each run its own API name, so the listed row and the ZooKeeper
        // node surely belong to this run.
        String api = "kd.eyetest.OrderService.save" + System.nanoTime();
        try (Connection con = EyeTestSupport.pg(); PreparedStatement ps = con.prepareStatement(
                "insert into t_monitor_api_metadata (fid, fclustername, fappid, fapiname, ftype, fupdatetime) values (?, 'eyetest', '', ?, 'dubbo', now())")) {
            ps.setLong(1, System.nanoTime());
            ps.setString(2, api);
            ps.executeUpdate();
        }
        // requestType 2 saves the timeout; it is sent and published as the string "3000" under a
        // node named after the API.
        JSONObject saved = EyeTestSupport.post("/eye/config/rpcConfig",
                Map.of("requestType", 2, "apiName", api, "timeout", "3000", "page", 1, "size", 10));
        assertEquals(0, saved.getIntValue("code"), saved.toJSONString());
        assertEquals("3000", zk(CONFIG + "rpcConfig/" + api));

        // The list is filtered by apiName, so its first row must be this API with the saved
        // timeout.
        JSONObject listed = EyeTestSupport.post("/eye/config/rpcConfig",
                Map.of("requestType", 1, "apiName", api, "page", 1, "size", 10)).getJSONObject("data");
        assertEquals(api, listed.getJSONArray("rpcConfigList").getJSONObject(0).getString("apiName"));
        assertEquals("3000", listed.getJSONArray("rpcConfigList").getJSONObject(0).getString("timeout"));
    }

    @Test
    void featureSwitchIsSavedAndPublished() throws Exception {
        JSONObject saved = EyeTestSupport.post("/eye/config/governConfig", Map.of("requestType", 2, "topologyEnable", "true"));
        assertEquals(0, saved.getIntValue("code"), saved.toJSONString());
        assertEquals("true", saved.getJSONObject("data").getJSONObject("govConfigInfo").getString("topologyEnable"));
        // The switch is published under its property name below govConfig.
        assertEquals("true", zk(CONFIG + "govConfig/gov.topology.enable"));
        // Boolean.getBoolean reads a system property, so saving the switch also sets it in this
        // JVM.
        assertTrue(Boolean.getBoolean("gov.topology.enable"));
    }

    /**
     * Reads a node as UTF-8 text; Curator's getData throws when the node does not exist, which
     * fails the test.
     */
    private static String zk(String path) throws Exception {
        CuratorFramework client = ZKFactory.getZKClient(System.getProperty("configUrl"));
        return new String(client.getData().forPath(path), StandardCharsets.UTF_8);
    }
}
