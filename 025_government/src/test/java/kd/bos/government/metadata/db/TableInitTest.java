/*
 * Checks that the monitor DB config in ZooKeeper yields a PostgreSQL config with a KSQL JDBC URL.
 * It also checks that table creation succeeds twice and leaves the expected tables plus the
 * metadata primary key. Finally, a config flagged as modified must be rewritten with an encoded
 * password while the returned config keeps the plain one.
 */
package kd.bos.government.metadata.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import kd.bos.government.GovTestEnv;
import kd.bos.zk.ZKFactory;

/**
 * The monitor schema on PostgreSQL through the KSQL driver, with the DB config read from ZooKeeper.
 */
class TableInitTest {

    @Test
    void initCreatesTheMonitorTablesAndCanRunAgain() throws Exception {
        GovTestEnv.pgMonitorConfig();
        assertTrue(DBHelper.dbIsConfigured());
        DBConfig config = DBHelper.getDbConfig();
        assertEquals(kd.bos.db.DBType.PostgreSQL, config.getEnumDbType());
        assertTrue(DBHelper.getDbUrl(config).startsWith("jdbc:ksql:"));

        assertTrue(TableInit.initMonitorTable(config));
        // The second call checks that init on an existing schema still reports success.
        assertTrue(TableInit.initMonitorTable(config));

        try (Connection con = GovTestEnv.pg(); ResultSet rs = con.createStatement().executeQuery(
                "select count(*) from information_schema.tables where table_schema = current_schema() and table_name like 't_monitor_%'")) {
            rs.next();
            assertEquals(EXPECTED_TABLES, rs.getInt(1));
        }
        try (Connection con = GovTestEnv.pg(); ResultSet rs = con.createStatement().executeQuery(
                "select count(*) from information_schema.table_constraints where table_name = 't_monitor_api_metadata' and constraint_type = 'PRIMARY KEY'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void aModifiedConfigIsWrittenBackEncodedAndKeepsItsPlainPassword() throws Exception {
        GovTestEnv.pgMonitorConfig();
        String path = "/" + GovTestEnv.CLUSTER + "/runtime/monitor/config/dbConfig";
        var zk = ZKFactory.getZKClient(GovTestEnv.zk());
        byte[] original = zk.getData().forPath(path);
        String json = new String(original, StandardCharsets.UTF_8);
        // Adds isModify:true as the last JSON field by replacing the closing brace at the end of
        // the text.
        zk.setData().forPath(path, json.replaceFirst("}$", ",\"isModify\":true}").getBytes(StandardCharsets.UTF_8));
        // These properties enable the rewrite path under test, and they are cleared afterwards so
        // other tests read the config unchanged.
        System.setProperty("encrypt.key", "tabletest");
        System.setProperty("monitor.db.mcconf.switch", "true");
        try {
            assertEquals(GovTestEnv.env("KSQL_PG_PASSWORD"), DBHelper.getDbConfig().getPassword());
            assertTrue(new String(zk.getData().forPath(path), StandardCharsets.UTF_8).contains("{aes}"));
        } finally {
            System.clearProperty("encrypt.key");
            System.clearProperty("monitor.db.mcconf.switch");
            // Restoring the original bytes leaves the plain-password config for later tests in the
            // same JVM.
            zk.setData().forPath(path, original);
        }
    }

    private static final int EXPECTED_TABLES = 22;
}
