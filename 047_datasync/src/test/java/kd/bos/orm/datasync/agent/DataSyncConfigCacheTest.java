/*
 * Loads fixed rows into the DTS tables of account dcacc and checks through DataSyncConfigCache
 * which rules are kept and how lookups resolve. Rules 1 and 2 belong to e1. Rule 3 is dropped by
 * its switched-off business type, rule 4 by status stopped and rule 5 by fenable '0'. Table config
 * 10 ties e1 to its own tables t_e1 and t_e1_l (type '1') and to the related table t_rel (type
 * '0'). The whole class runs in one thread life cycle and one request context.
 */
package kd.bos.orm.datasync.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * The data-sync rule cache of an account over t_dts_datasyncconfig: which rules load (enabled,
 * prepare/working/suspend, business type on), the lookups by entity and by table through the
 * entity's stored tables, and the reload after removeCache (a failed one keeps the loaded rules).
 */
class DataSyncConfigCacheTest {

    /**
     * The mapping rule is fixed to 'm' in the SQL, so each row supplies eight parameters.
     */
    private static final String INSERT = "INSERT INTO t_dts_datasyncconfig (fid, fstatus, fenable, fentitynumber, fdestinationtype,"
            + " fentityfields, fregion, fmappingrule, fbusinesstype) VALUES (?, ?, ?, ?, ?, ?, ?, 'm', ?)";

    @BeforeAll
    static void data() throws Exception {
        DtsTables.routes("dct", "dcacc");
        // Switches business type "off" off before anything loads; this is what drops rule 3.
        System.setProperty("dts.businesstype.off.enable", "false");
        ThreadLifeCycleManager.start();
        DtsTables.context("dct", "dcacc");
        DtsTables.create();
        DB.executeBatch(DBRoute.basedata, INSERT, Arrays.asList(
                new Object[] { 1L, "working", "1", "e1", "fulltext", "f1,f2", " qs, ,r2 ", "quicksearch" },
                new Object[] { 2L, "prepare", "1", "e1", "businessdb", " ", "db", null },
                new Object[] { 3L, "working", "1", "e2", "fulltext", "f", "qs", "off" },
                new Object[] { 4L, "stopped", "1", "e3", "fulltext", "f", "qs", null },
                new Object[] { 5L, "working", "0", "e4", "fulltext", "f", "qs", null }));
        DB.execute(DBRoute.basedata, "INSERT INTO t_dts_table_config (fid, fentitynumber) VALUES (10, 'e1')");
        DB.executeBatch(DBRoute.basedata, "INSERT INTO t_dts_table_config_entry (fid, fentryid, fseq, frelationtable, frelationfield,"
                + " fconfigtype) VALUES (10, ?, ?, ?, ?, ?)", Arrays.asList(new Object[] { 11L, 1, "t_e1", "fid", "1" },
                new Object[] { 12L, 2, "t_e1_l", "fid", "1" }, new Object[] { 13L, 3, "t_rel", "fbillid", "0" }));
    }

    @AfterAll
    static void end() {
        ThreadLifeCycleManager.end();
    }

    private static DestinationType[] types(DestinationTransRule[] rules) {
        return Arrays.stream(rules).map(DestinationTransRule::getType).toArray(DestinationType[]::new);
    }

    @Test
    void loadsTheAccountsLiveRulesAndFindsThemByEntityAndTable() {
        DataSyncConfigCache cache = DataSyncConfigCache.get();
        DestinationTransRule[] rules = cache.getEntitySyncDestinationType("e1");
        // Both e1 rules load, the prepare one as well as the working one; only the working rule
        // comes back from getWorkingDestinationType.
        assertArrayEquals(new DestinationType[] { DestinationType.FULLTEXT, DestinationType.BUSINESSDB }, types(rules));
        // The stored region " qs, ,r2 " comes back with each part trimmed and the empty part
        // dropped.
        assertEquals("qs,r2", rules[0].getRegion());
        assertEquals("quicksearch", rules[0].getBusinessType());
        assertArrayEquals(new DestinationType[] { DestinationType.FULLTEXT }, types(cache.getWorkingDestinationType("e1")));
        assertEquals(0, cache.getEntitySyncDestinationType("e2").length, "business type switched off");
        assertEquals(0, cache.getEntitySyncDestinationType("e3").length, "stopped");
        assertEquals(0, cache.getEntitySyncDestinationType("e4").length, "not enabled");

        // Table and entity lookups ignore case: T_E1_L maps to e1, E1 finds its fields, and the
        // region list matches "QS,R2".
        assertEquals("e1", cache.getEntityNumberByTableName("T_E1_L"));
        // True because e1, which owns t_e1, has a businessdb rule.
        assertTrue(cache.isContainBDSyncRule("t_e1"));
        assertNull(cache.getTransRuleByTableName("t_none"));
        assertEquals("f1,f2", cache.getFieldsByEntityName("E1"));
        assertEquals("f1,f2", cache.getFieldsByEntityName("e1", "QS,R2"));
        assertEquals("fbillid", cache.getRelationField("e1", "T_REL"));
        // Related tables are the type '0' entries; t_e1 is an own table, so it is not one.
        assertTrue(cache.isRelationtable("t_rel"));
        assertFalse(cache.isRelationtable("t_e1"));
    }

    @Test
    void aNewRuleShowsOnlyAfterRemoveCache() {
        DataSyncConfigCache cache = DataSyncConfigCache.get();
        assertEquals(2, cache.getEntitySyncDestinationType("e1").length);
        DB.update(DBRoute.basedata, INSERT, new Object[] { 6L, "suspend", "1", "e5", "mongodb", "f", "mg", null });
        // The cache still holds the earlier load, so the new rule stays invisible.
        assertEquals(0, cache.getEntitySyncDestinationType("e5").length);
        cache.removeCache();
        // After the reload, a suspend rule counts as live, and e1 keeps its two rules.
        assertArrayEquals(new DestinationType[] { DestinationType.MONGODB }, types(cache.getEntitySyncDestinationType("e5")));
        assertEquals(2, cache.getEntitySyncDestinationType("e1").length);

        // a reload whose query fails keeps the rules loaded before
        DB.execute(DBRoute.basedata, "/*dialect*/ALTER TABLE t_dts_datasyncconfig RENAME TO t_dts_datasyncconfig_off");
        try {
            cache.removeCache();
            assertEquals(2, cache.getEntitySyncDestinationType("e1").length);
        } finally {
            DB.execute(DBRoute.basedata, "/*dialect*/ALTER TABLE t_dts_datasyncconfig_off RENAME TO t_dts_datasyncconfig");
        }
    }
}
