package kd.bos.xdb.tablemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;

/**
 * Job 3: the table manager that XDBConfig hands out creates the prototype and the sharding tables
 * of a table on PostgreSQL (columns, key and indexes copied), finds them again, tells the notifier,
 * and keeps long names under stored aliases.
 */
class TableManagerTest {

	private static ExtContext ctx;

	@BeforeAll
	static void setUp() throws Exception {
		ctx = XDBTestSupport.setup();
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement()) {
			for (String t : new String[] { "t_xdb_tm", "t_xdb_tm$ori", "t_xdb_tm$_", "t_xdb_tm$1", "t_cbs_shard_name_map",
					"t_cbs_shard_metric", "t_cbs_shard_metric_main" }) {
				stmt.execute("/*dialect*/drop table if exists \"" + t + "\"");
			}
			XDBTestSupport.runScript(con, "kd/bos/xdb/xdb_tables.sql");
			stmt.execute("CREATE TABLE t_xdb_tm (fid BIGINT NOT NULL, fname VARCHAR(50) DEFAULT ' ' NOT NULL, PRIMARY KEY (fid))");
			stmt.execute("CREATE INDEX idx_xdb_tm_name ON t_xdb_tm (fname)");
		}
	}

	@Test
	void createsShardingTablesLikeThePrototypeAndNotifies() throws Exception {
		List<String> created = new ArrayList<>();
		try (ExtContextThreadCloser c = ctx.setupThread()) {
			TableManager tm = XDBConfig.getTableManager();
			tm.setChangeTableCacheNotifier((table, version) -> created.add(table));

			assertFalse(tm.existTable("t_xdb_tm$1"));
			assertEquals("t_xdb_tm$_", tm.createPrototypeTable("t_xdb_tm"));
			assertEquals("t_xdb_tm$1", tm.createShardingTable("t_xdb_tm", 1));

			assertTrue(tm.existTable("t_xdb_tm$1"));
			assertArrayEquals(new String[] { "t_xdb_tm$1" }, tm.getShardingTable("t_xdb_tm"));
			assertTrue(created.contains("t_xdb_tm$1"), created.toString());
		}
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("/*dialect*/select indexdef from pg_indexes where tablename = 't_xdb_tm$1' order by indexdef")) {
			List<String> defs = new ArrayList<>();
			while (rs.next()) {
				defs.add(rs.getString(1));
			}
			assertEquals(2, defs.size(), defs.toString());
			assertTrue(defs.get(0).contains("(fname)") && defs.get(1).contains("UNIQUE") && defs.get(1).contains("(fid)"),
					defs.toString());
		}
	}

	@Test
	void longNamesGetAStoredAlias() throws Exception {
		String longName = "t_xdb_tm_with_a_very_long_name";
		try (ExtContextThreadCloser c = ctx.setupThread()) {
			TableName tn = TableName.of(longName);
			String alias = tn.getAliasName();
			assertTrue(alias.startsWith("XDB_"), alias);
			assertEquals(alias + "$3", tn.getShardingTable(3));
			// The way back is read from the stored row.
			assertEquals(longName, TableName.of(alias + "$3").getOriginalName());
		}
	}
}
