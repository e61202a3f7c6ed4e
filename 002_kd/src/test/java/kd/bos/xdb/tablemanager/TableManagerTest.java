/*
 * Drives the table manager from XDBConfig.getTableManager() on the PostgreSQL context and on a
 * MySQL context, then checks the created tables through catalog queries. setUp drops the test
 * tables and three t_cbs_shard tables and reruns xdb_tables.sql to recreate those three. It then
 * creates t_xdb_tm with a key and an index on fname. Each test binds a context with setupThread
 * for the manager calls and closes it before reading the catalog. The notifier set on the manager
 * collects table names, showing that creating a sharding table is reported.
 */
package kd.bos.xdb.tablemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;

/**
 * The table manager that XDBConfig hands out creates the prototype and the sharding tables
 * of a table on PostgreSQL (columns, key and indexes copied), finds them again, tells the notifier,
 * and keeps long names under stored aliases; on a MySQL connection (MariaDB) the MySQL manager
 * does the same.
 */
class TableManagerTest {

	/**
	 * Shared PostgreSQL context from setUp; each test binds it in its own try block.
	 */
	private static ExtContext ctx;

	@BeforeAll
	static void setUp() throws Exception {
		ctx = XDBTestSupport.setup();
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement()) {
			// The three t_cbs_shard tables are dropped so the script below creates them fresh.
			for (String t : new String[] { "t_xdb_tm", "t_xdb_tm$ori", "t_xdb_tm$_", "t_xdb_tm$1", "t_cbs_shard_name_map",
					"t_cbs_shard_metric", "t_cbs_shard_metric_main" }) {
				stmt.execute("/*dialect*/drop table if exists \"" + t + "\"");
			}
			XDBTestSupport.runScript(con, "kd/bos/xdb/xdb_tables.sql");
			stmt.execute("CREATE TABLE t_xdb_tm (fid BIGINT NOT NULL, fname VARCHAR(50) DEFAULT ' ' NOT NULL, PRIMARY KEY (fid))");
			// A secondary index whose copy is checked on the sharding table.
			stmt.execute("CREATE INDEX idx_xdb_tm_name ON t_xdb_tm (fname)");
		}
	}

	@Test
	void createsShardingTablesLikeThePrototypeAndNotifies() throws Exception {
		List<String> created = new ArrayList<>();
		try (ExtContextThreadCloser c = ctx.setupThread()) {
			TableManager tm = XDBConfig.getTableManager();
			// Records only table names; the version argument is ignored.
			tm.setChangeTableCacheNotifier((table, version) -> created.add(table));

			assertFalse(tm.existTable("t_xdb_tm$1"));
			// The prototype is named with the $_ suffix.
			assertEquals("t_xdb_tm$_", tm.createPrototypeTable("t_xdb_tm"));
			assertEquals("t_xdb_tm$1", tm.createShardingTable("t_xdb_tm", 1));

			assertTrue(tm.existTable("t_xdb_tm$1"));
			// Lists only the numbered table; the prototype $_ is not among the sharding tables.
			assertArrayEquals(new String[] { "t_xdb_tm$1" }, tm.getShardingTable("t_xdb_tm"));
			assertTrue(created.contains("t_xdb_tm$1"), created.toString());
		}
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("/*dialect*/select indexdef from pg_indexes where tablename = 't_xdb_tm$1' order by indexdef")) {
			List<String> defs = new ArrayList<>();
			while (rs.next()) {
				defs.add(rs.getString(1));
			}
			// Exactly two indexes: the key and the fname index were copied and nothing was added.
			assertEquals(2, defs.size(), defs.toString());
			assertTrue(defs.get(0).contains("(fname)") && defs.get(1).contains("UNIQUE") && defs.get(1).contains("(fid)"),
					defs.toString());
		}
	}

	@Test
	void mySQLManagerCopiesKeyAndIndexOnMariaDB() throws Exception {
		String t = "t_xdb_tmy";
		try (Connection con = XDBTestSupport.connectMySQL(); Statement stmt = con.createStatement()) {
			for (String s : new String[] { "", "$ori", "$_", "$1" }) {
				// Backticks keep the $ in the names on MySQL.
				stmt.execute("drop table if exists `" + t + s + "`");
			}
			stmt.execute("CREATE TABLE " + t + " (fid BIGINT NOT NULL, fname VARCHAR(50) DEFAULT ' ' NOT NULL, PRIMARY KEY (fid), KEY idx_xdb_tmy_name (fname))");
		}
		// Sharded on fname, the prototype's indexes are read through the table meta: the index on
		// fname covers the field, so no other index is added.
		XDBConfig.getShardingConfigProvider().addConfig(ShardingConfig.table(t, t, t,
				new FieldDefine[] { new FieldDefine(t, "fname", FieldType.STRING) }, new HashModStrategy(2), null, null));
		List<String> created = new ArrayList<>();
		// A context named sys over a MySQL holder, so XDBConfig hands out the MySQL manager inside
		// this block.
		try (ExtContextThreadCloser c = new ExtContext("sys", new XDBTestSupport.MySQLHolder(), null).setupThread()) {
			TableManager tm = XDBConfig.getTableManager();
			tm.setChangeTableCacheNotifier((table, version) -> created.add(table));

			assertFalse(tm.existTable(t + "$1"));
			assertEquals(t + "$_", tm.createPrototypeTable(t));
			assertEquals(t + "$1", tm.createShardingTable(t, 1));

			assertTrue(tm.existTable(t + "$1"));
			assertArrayEquals(new String[] { t + "$1" }, tm.getShardingTable(t));
			assertTrue(created.contains(t + "$1"), created.toString());
		}
		try (Connection con = XDBTestSupport.connectMySQL(); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("select index_name, column_name from information_schema.statistics"
						+ " where table_schema = schema() and table_name = 't_xdb_tmy$1'")) {
			Set<String> indexes = new TreeSet<>();
			while (rs.next()) {
				// One entry per index and column, e.g. PRIMARY(fid).
				indexes.add(rs.getString(1) + "(" + rs.getString(2) + ")");
			}
			// Exactly the primary key and the copied name index, with no extra index for the
			// sharding field.
			assertEquals(new TreeSet<>(Arrays.asList("PRIMARY(fid)", "idx_xdb_tmy_name(fname)")), indexes);
		}
	}

	@Test
	void longNamesGetAStoredAlias() throws Exception {
		String longName = "t_xdb_tm_with_a_very_long_name";
		try (ExtContextThreadCloser c = ctx.setupThread()) {
			TableName tn = TableName.of(longName);
			// The alias stands in for the long name and starts with XDB_.
			String alias = tn.getAliasName();
			assertTrue(alias.startsWith("XDB_"), alias);
			// Sharding index 3 appends $3 to the alias, not to the long name.
			assertEquals(alias + "$3", tn.getShardingTable(3));
			// The way back is read from the stored row.
			assertEquals(longName, TableName.of(alias + "$3").getOriginalName());
		}
	}
}
