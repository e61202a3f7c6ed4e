/*
 * Tests saving API metadata to the PostgreSQL monitor database and the clean-up of old rows. The
 * class setup writes the monitor DB config into ZooKeeper and creates the tables once. The first
 * test holds the save lock itself, so the manager's buffered batch cannot be written until the
 * lock is released, and then waits for all rows. The second test inserts one old and one fresh row
 * directly and checks that only the fresh one survives the clean.
 */
package kd.bos.government.metadata.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.government.GovTestEnv;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.trace.reporter.apicall.APIMetaData;

/**
 * API metadata saved to the monitor database in batches under the cluster lock, and the historical clean.
 */
class ApiMetadataManagerTest {

    @BeforeAll
    static void schema() throws Exception {
        GovTestEnv.pgMonitorConfig();
        TableInit.initMonitorTable(DBHelper.getDbConfig());
    }

    @Test
    void batchWaitsWhileTheClusterLockIsBusyAndIsThenSaved() throws Exception {
        // Clears this cluster's rows so the counts start at zero whatever earlier runs left
        // behind.
        execute("delete from t_monitor_api_metadata where fclustername = '" + GovTestEnv.CLUSTER + "'");
        // The test takes this lock path before saving, so the saver finds it already held.
        DLock busy = DLock.create("/dlock/monitor/apiMetadataManager/db/save");
        assertTrue(busy.tryLock());
        try {
            for (int i = 0; i < 1000; i++) {
                APIMetaData meta = new APIMetaData();
                meta.setSignature("kd.order.OrderService.m" + i);
                meta.setType("rpc");
                meta.setAppId("order");
                ApiMetadataManager.save(meta);
            }
            // the saver looks at its buffer at least every 30 s: it meets the busy lock
            Thread.sleep(40_000);
            // Zero rows after 40 s shows that nothing was written while the lock was held.
            assertEquals(0, count());
        } finally {
            busy.unlock();
        }
        // After the unlock the saver has up to 60 s, checked once a second, to write all 1000
        // rows.
        long deadline = System.currentTimeMillis() + 60_000;
        while (count() < 1000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
        }
        assertEquals(1000, count());
    }

    @Test
    void historicalCleanDeletesMetadataNotUpdatedForMonths() throws Exception {
        // Removes leftovers with the same fixed ids from earlier runs, so the inserts below do not
        // collide.
        execute("delete from t_monitor_api_metadata where fid in (-1, -2)");
        // Three months back counts as old enough to be cleaned, and the current time as too
        // recent.
        insert(-1, "kd.old.Api.m", LocalDateTime.now().minusMonths(3));
        insert(-2, "kd.new.Api.m", LocalDateTime.now());

        ApiMetadataHistoricalDataClean.clear();

        try (Connection con = GovTestEnv.pg(); ResultSet rs = con.createStatement()
                .executeQuery("select fid from t_monitor_api_metadata where fid in (-1, -2)")) {
            assertTrue(rs.next());
            assertEquals(-2, rs.getLong(1));
            assertTrue(!rs.next());
        }
    }

    private static void insert(long id, String api, LocalDateTime updated) throws Exception {
        // Values are set by position, so they depend on the column order of the table that
        // TableInit creates.
        try (Connection con = GovTestEnv.pg(); var ps = con.prepareStatement("insert into t_monitor_api_metadata values(?,?,?,?,?,?,?)")) {
            ps.setLong(1, id);
            ps.setString(2, "other");
            ps.setString(3, "app");
            ps.setString(4, api);
            ps.setString(5, "rpc");
            ps.setTimestamp(6, Timestamp.valueOf(updated));
            ps.setString(7, "");
            ps.executeUpdate();
        }
    }

    private static void execute(String sql) throws Exception {
        try (Connection con = GovTestEnv.pg()) {
            con.createStatement().execute(sql);
        }
    }

    private static int count() throws Exception {
        try (Connection con = GovTestEnv.pg(); ResultSet rs = con.createStatement().executeQuery(
                "select count(*) from t_monitor_api_metadata where fclustername = '" + GovTestEnv.CLUSTER + "'")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
