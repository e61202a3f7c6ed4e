package kd.bos.government.metadata.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import kd.bos.government.GovTestEnv;

/**
 * Job 4: the monitor schema on PostgreSQL through the KSQL driver, with the DB config read from ZooKeeper.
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

    private static final int EXPECTED_TABLES = 22;
}
