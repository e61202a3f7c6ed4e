/*
 * Checks RelationTablesCache for two accounts, rtacc and rtacc2, which routes points at the same
 * database. The first test lets the cache derive rx's tables from the orm.entity.* properties and
 * store them. It then shows that a second account reads those rows instead of deriving them again.
 * The second test seeds stored rows directly. Stored rows get their ids from an in-process
 * ZooKeeper that lives for the whole class, and the tables are recreated before every test.
 */
package kd.bos.orm.datasync.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * The table-mapping cache: an entity's own tables are derived once from its metadata (main, table
 * groups, multilingual, entries), stored as type '1' rows and read back from the database
 * afterwards; related tables are the stored type '0' rows. Entity metadata comes from the ORM
 * stand-in (setting orm.entity.*), ids from the id service on an in-process ZooKeeper.
 */
class RelationTablesCacheTest {

    private static TestingServer zk;

    @BeforeAll
    static void servers() throws Exception {
        DtsTables.routes("rtt", "rtacc");
        DtsTables.routes("rtt", "rtacc2");
        zk = new TestingServer(true);
        // The id service finds ZooKeeper through this property, under the /dtsid path.
        System.setProperty("id.zookeeper", zk.getConnectString() + "/dtsid");
        // rx has main table T_RX, a multilingual field, a field in group G and an entry rx_e whose
        // field is in group H; the expected set below lists the table each part yields.
        System.setProperty("orm.entity.rx", "T_RX;basedata;fid:Long;fname:MuliLangText;fqty:Integer:G;fentry:Entry:rx_e");
        System.setProperty("orm.entity.rx_e", "T_RX_E;basedata;fentryid:Long;fprice:Integer:H");
    }

    @AfterAll
    static void stop() throws Exception {
        zk.close();
    }

    @BeforeEach
    void start() throws Exception {
        ThreadLifeCycleManager.start();
        DtsTables.context("rtt", "rtacc");
        DtsTables.create();
    }

    @AfterEach
    void end() {
        ThreadLifeCycleManager.end();
    }

    private static Set<String> names(Set<TableInfo> infos) {
        return infos.stream().map(t -> t.getTableName() + "." + t.getRelationField()).collect(Collectors.toCollection(TreeSet::new));
    }

    private static List<String> storedRows() {
        return DB.query(DBRoute.basedata, "SELECT A.FENTITYNUMBER, B.FSEQ, B.FRELATIONTABLE, B.FCONFIGTYPE FROM T_DTS_TABLE_CONFIG A"
                + " JOIN T_DTS_TABLE_CONFIG_ENTRY B ON A.FID = B.FID ORDER BY B.FSEQ", rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1) + rs.getInt(2) + rs.getString(3) + rs.getString(4));
                    }
                    return l;
                });
    }

    @Test
    void derivesAnEntitysTablesOnceAndThenReadsThemFromTheDatabase() {
        // Every table, the entry ones included, relates through fid, and names come back
        // lower-case.
        Set<String> expected = new TreeSet<>(List.of("t_rx.fid", "t_rx_g.fid", "t_rx_l.fid", "t_rx_e.fid", "t_rx_e_h.fid"));
        assertEquals(expected, names(RelationTablesCache.get().getEntityTableInfos("rx")));
        List<String> rows = storedRows();
        assertEquals(5, rows.size());
        for (int i = 0; i < 5; i++) {
            // Seqs run 1 to 5 in order, and every row is type '1', an own table.
            assertTrue(rows.get(i).startsWith("rx" + (i + 1)) && rows.get(i).endsWith("1"), rows.get(i));
        }

        // another account on the same database reads the stored rows, whatever the metadata says now
        System.setProperty("orm.entity.rx", "T_OTHER;basedata;fid:Long");
        try {
            DtsTables.context("rtt", "rtacc2");
            assertEquals(expected, names(RelationTablesCache.get().getEntityTableInfos("rx")));
            assertEquals(5, storedRows().size());
        } finally {
            // Restored so that later tests see the original descriptor.
            System.setProperty("orm.entity.rx", "T_RX;basedata;fid:Long;fname:MuliLangText;fqty:Integer:G;fentry:Entry:rx_e");
        }
    }

    @Test
    void tableNamesJoinOwnAndRelatedTablesAndAnUnknownEntityGivesNone() {
        DtsTables.context("rtt", "rtacc2");
        DB.execute(DBRoute.basedata, "INSERT INTO t_dts_table_config (fid, fentitynumber) VALUES (20, 'ry')");
        DB.executeBatch(DBRoute.basedata, "INSERT INTO t_dts_table_config_entry (fid, fentryid, fseq, frelationtable, frelationfield,"
                + " fconfigtype) VALUES (20, ?, ?, ?, ?, ?)", List.of(new Object[] { 21L, 1, "t_ry", "fid", "1" },
                new Object[] { 22L, 2, "t_ry_rel", "fbillid", "0" }));
        RelationTablesCache cache = RelationTablesCache.get();
        // Only the type '0' row counts as related.
        assertEquals(Set.of("t_ry_rel.fbillid"), names(cache.getRelationTableInfos("ry")));
        // Own and related table names come back together.
        assertEquals(Set.of("t_ry", "t_ry_rel"), cache.getTableNamesByEntityNumber("ry"));
        // An entity with no metadata and no stored rows gives an empty set, not null.
        assertEquals(Set.of(), cache.getTableNamesByEntityNumber("nosuchentity"));
    }
}
