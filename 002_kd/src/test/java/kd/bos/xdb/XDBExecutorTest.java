/*
 * Binds one RequestContext and one ExtContext for the whole class in setUp, then in each test
 * binds them to the current thread and reloads nine rows through XDB.get(). Tests compare XDB
 * results with direct dialect reads of one physical table, with hand-computed merged values, or
 * with rows the metric writer stored. Configuration switches go through
 * ConfigurationUtil.fireChange and are reset to null afterwards so later tests see defaults. The
 * rows and column helpers normalise values so assertions compare Longs whatever integer type the
 * driver returns.
 */
package kd.bos.xdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * XDB.get() on a table sharded by fid into three physical tables on PostgreSQL. Writes go
 * to the table the strategy picks; reads run on every table in parallel and are merged (group by,
 * aggregates, distinct, order by, paging, union), by MergeManager and by the stable merge engines.
 * With xpm on, each query's metric tells its SQL and shard count.
 */
class XDBExecutorTest {

	/**
	 * Logical name; the physical tables are T$0, T$1 and T$2, created in setUp.
	 */
	private static final String T = "t_xdb_exec";

	/** Not sharded. */
	private static final String P = "t_xdb_exec_p";

	/**
	 * Captured once in setUp and set again on each test thread and on each parallel shard thread.
	 */
	private static RequestContext rc;

	private static ExtContext ctx;

	/**
	 * Returned by ctx.setupThread in bind and closed in unbind to release the thread binding.
	 */
	private ExtContextThreadCloser closer;

	@BeforeAll
	static void setUp() throws Exception {
		// Must come first: it skips the class when the database setting is absent, configures xdb
		// and creates the request context that rc captures.
		XDBTestSupport.setup();
		rc = RequestContext.get();
		// Parallel shard queries need the context and the request on their threads, inside a
		// managed thread scope (merging builds Algo data sets), as the host binds them.
		ctx = new ExtContext("sys", new XDBTestSupport.PgHolder(), new ParallelExecuteContext() {
			@Override
			public void init() {
			}

			@Override
			public void setup() {
				RequestContext.set(rc);
				ThreadLifeCycleManager.start();
			}

			// Ends the thread scope that setup started on the same shard thread.
			@Override
			public void clear() {
				ThreadLifeCycleManager.end();
			}

			@Override
			public boolean useArchiveRoute(String dbRoute) {
				return false;
			}

			@Override
			public boolean writtenInTX(String dbRoute, String sql) {
				return false;
			}
		});
		// Turns sharding on and registers T as sharded on its LONG column fid by
		// HashModStrategy(3), so each fid belongs to one of three tables.
		XDBConfig.get().setEnableSharding(true);
		XDBConfig.getShardingConfigProvider().addConfig(ShardingConfig.table(T, T, T,
				new FieldDefine[] { new FieldDefine(T, "fid", FieldType.LONG) }, new HashModStrategy(3), null, null));
		for (int i = 0; i < 3; i++) {
			// The dialect drop quotes the name as given; the create is KSQL and is translated by
			// the connection proxy.
			XDBTestSupport.execute("/*dialect*/drop table if exists \"" + T + "$" + i + "\"");
			XDBTestSupport.execute("CREATE TABLE " + T + "$" + i
					+ " (fid BIGINT NOT NULL, fgroup VARCHAR(10), fqty DECIMAL(19,2), PRIMARY KEY (fid))");
		}
		// P is a plain table holding fid 1 to 4, used as a subquery source.
		XDBTestSupport.execute("/*dialect*/drop table if exists " + P);
		XDBTestSupport.execute("/*dialect*/create table " + P + " (fid bigint)");
		XDBTestSupport.execute("/*dialect*/insert into " + P + " values (1), (2), (3), (4)");
	}

	@AfterAll
	static void tearDown() {
		// Resets the stable-merge switch that mergesAcrossShards changes, so later classes see the
		// default.
		ConfigurationUtil.fireChange("xdb.merge.stable.enable", null);
	}

	@BeforeEach
	void bind() throws SQLException {
		// Each test thread gets its own thread scope, request and context binding; unbind undoes
		// them in reverse order.
		ThreadLifeCycleManager.start();
		RequestContext.set(rc);
		closer = ctx.setupThread();
		// Clears all three tables through the sharded path before reloading the same nine rows.
		XDB.get().update("DELETE FROM " + T);
		List<Object[]> rows = new ArrayList<>();
		// fid 1 to 9, with fgroup g1 for odd fid and g0 for even, and fqty equal to fid; for
		// example fid 5 gives ("g1", 5). Each insert must report one row.
		for (long fid = 1; fid <= 9; fid++) {
			rows.add(new Object[] { fid, "g" + fid % 2, new BigDecimal(fid) });
		}
		assertArrayEquals(new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
				XDB.get().executeBatch("INSERT INTO " + T + " (fid, fgroup, fqty) VALUES (?, ?, ?)", rows));
	}

	@AfterEach
	void unbind() {
		// Closed before the thread scope ends, the reverse of bind.
		closer.close();
		ThreadLifeCycleManager.end();
	}

	@Test
	void writesGoToTheStrategysTableAndReadsMergeAllTables() throws SQLException {
		for (long fid = 1; fid <= 9; fid++) {
			// An equality on fid must route to exactly one physical statement.
			List<SQLInfo> sqls = XDB.get().extractSQLs("SELECT fid FROM " + T + " WHERE fid = ?", fid);
			assertEquals(1, sqls.size());
			// Takes the table name after FROM and strips quotes, then reads that table directly to
			// prove the row is stored there.
			String table = sqls.get(0).getSql().replaceAll("(?s).*FROM\\s+(\\S+).*", "$1").replace("\"", "");
			assertEquals(Arrays.asList(fid), column("/*dialect*/select fid from \"" + table + "\" where fid = " + fid));
		}
		// fid 4 starts with fqty 4, so after the update it reads 5.
		assertEquals(1, XDB.get().update("UPDATE " + T + " SET fqty = fqty + 1 WHERE fid = ?", 4L));
		try (ResultSet rs = XDB.get().query("SELECT fqty FROM " + T + " WHERE fid = ?", 4L)) {
			assertTrue(rs.next());
			assertEquals(0, new BigDecimal("5").compareTo(rs.getBigDecimal("FQTY")));
		}
		// A DELETE yields no result set, so execute reports false.
		assertFalse(XDB.get().execute("DELETE FROM " + T + " WHERE fid = ?", 9L));
		// The first statement touches fid 1 only and the second touches fid 2 and 3, so the counts
		// are 1 and 2.
		assertArrayEquals(new int[] { 1, 2 }, XDB.get().executeBatch("UPDATE " + T + " SET fgroup = 'g0' WHERE fid = 1",
				"UPDATE " + T + " SET fqty = fqty * 2 WHERE fid IN (2, 3)"));
		// After the edits: g0 holds fid 1, 2, 4, 6 and 8 with qty 1+4+5+6+8 = 24; g1 holds 3, 5
		// and 7 with 6+5+7 = 18; fid 9 is gone.
		try (ResultSet rs = XDB.get().query("SELECT fgroup, COUNT(*) cnt, SUM(fqty) sq FROM " + T + " GROUP BY fgroup ORDER BY fgroup")) {
			assertTrue(rs.next());
			assertEquals("g0", rs.getString("fgroup"));
			assertEquals(5, rs.getInt("cnt"));
			assertEquals(0, new BigDecimal("24").compareTo(rs.getBigDecimal("sq")));
			assertTrue(rs.next());
			// Reading the same values by index checks that column positions survive the merge.
			assertEquals("g1", rs.getString(1));
			assertEquals(3, rs.getInt(2));
			assertEquals(0, new BigDecimal("18").compareTo(rs.getBigDecimal(3)));
			assertFalse(rs.next());
		}
	}

	/**
	 * The same queries through MergeManager and through the stable merge engines.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void mergesAcrossShards(boolean stable) throws SQLException {
		// Switches the merge engine for this run; the value stays set until the next run or
		// tearDown.
		ConfigurationUtil.fireChange("xdb.merge.stable.enable", stable);
		// No group by: each table's partial count, max and min fold into one row.
		assertEquals(Arrays.asList(Arrays.asList(9L, 9L, 1L)), rows("SELECT COUNT(*), MAX(fid), MIN(fid) FROM " + T));
		// Distinct has to drop duplicates that arrive from different tables, leaving one row per
		// group.
		assertEquals(Arrays.asList(Arrays.asList("g0"), Arrays.asList("g1")),
				rows("SELECT DISTINCT fgroup FROM " + T + " ORDER BY fgroup"));
		// The descending order interleaves rows from all three tables.
		assertEquals(Arrays.asList(9L, 8L, 7L, 6L, 5L, 4L, 3L, 2L, 1L), column("SELECT fid FROM " + T + " ORDER BY fid DESC"));
		// Paging across tables: every table returns its first offset + length rows, and the merged
		// rows are cut to the page.
		assertEquals(Arrays.asList(7L, 6L, 5L), column("SELECT fid FROM " + T + " ORDER BY fid DESC LIMIT 3 OFFSET 2"));
		// TOP 2 after a descending order keeps 9 and 8.
		assertEquals(Arrays.asList(9L, 8L), column("SELECT TOP 2 fid FROM " + T + " ORDER BY fid DESC"));
		// fid 1, 4 and 7 share one table, so only the offset is skipped on its result.
		assertEquals(Arrays.asList(4L, 7L), column("SELECT fid FROM " + T + " WHERE fid IN (1, 4, 7) ORDER BY fid LIMIT 2 OFFSET 1"));
		// A subquery's paging stays in the subquery; a derived table's paging is the query's.
		assertEquals(Arrays.asList(2L, 3L), column("SELECT fid FROM " + T + " WHERE fid IN (SELECT fid FROM " + P
				+ " ORDER BY fid LIMIT 3 OFFSET 1) ORDER BY fid LIMIT 2"));
		// The derived table's paging applies across all shards: 1..9 skipping two and keeping
		// three gives 3, 4, 5.
		assertEquals(Arrays.asList(3L, 4L, 5L), column("SELECT x.fid FROM (SELECT fid FROM " + T + " ORDER BY fid LIMIT 3 OFFSET 2) x"));
		// Loading one shard at a time still reads every shard.
		ConfigurationUtil.fireChange("xdb.merge.stable.parallel_size", 1);
		try {
			assertEquals(9, column("SELECT fid FROM " + T).size());
		} finally {
			ConfigurationUtil.fireChange("xdb.merge.stable.parallel_size", null);
		}
		// UNION removes the duplicate fid 1; the merged order is not fixed, so the list is sorted
		// before comparing.
		List<Object> union = column("SELECT fid FROM " + T + " WHERE fid = 1 UNION SELECT fid FROM " + T + " WHERE fid < 4");
		union.sort(null);
		assertEquals(Arrays.asList(1L, 2L, 3L), union);
		// UNION ALL keeps the duplicate: 1 from the first branch plus 1, 2 and 3 gives four rows.
		assertEquals(4, column("SELECT fid FROM " + T + " WHERE fid = 1 UNION ALL SELECT fid FROM " + T + " WHERE fid < 4").size());
		// No row matches, yet an aggregate without group by still returns one row whose SUM is SQL
		// NULL, read as 0 with wasNull true.
		try (ResultSet rs = XDB.get().query("SELECT SUM(fqty) FROM " + T + " WHERE fid > 100")) {
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
			assertTrue(rs.wasNull());
			assertFalse(rs.next());
		}
	}

	/**
	 * With xpm on, the metric of each query carries its SQL and its count of shard statements, and
	 * the distinct bill alarm files each statement under its own text.
	 */
	@Test
	void xpmRecordsEachQuerysSQLAndShardCount() throws Exception {
		// Recreates the metric tables from the script so the later read sees only this test's
		// rows.
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement()) {
			for (String t : new String[] { "t_cbs_shard_name_map", "t_cbs_shard_metric", "t_cbs_shard_metric_main" }) {
				stmt.execute("/*dialect*/drop table if exists " + t);
			}
			XDBTestSupport.runScript(con, "kd/bos/xdb/xdb_tables.sql");
		}
		// A range on fid cannot pick one table, so each query runs on all three, which the
		// shardingSQLCount: 3 check below expects.
		String[] sqls = { "SELECT fid FROM " + T + " WHERE fid > ?", "SELECT fgroup FROM " + T + " WHERE fid > ?" };
		ConfigurationUtil.fireChange("xdb.xpm.enable", true);
		ConfigurationUtil.fireChange("xdb.xpm.alarm.distinctSqlMetric", true);
		// Every statement is over the time limit, so each one raises an alarm.
		ConfigurationUtil.fireChange("xdb.xpm.alarm.totalSpent", -1);
		try {
			for (String sql : sqls) {
				// The collector is cleared, then taken and closed by the try once per query, so
				// each query's metric is closed on its own.
				MetricsCollector.setCurrent(null);
				try (MetricsCollector mc = MetricsCollector.getCurrent(); ResultSet rs = XDB.get().query(sql, 0L)) {
					assertTrue(rs.next());
				}
			}
		} finally {
			// Reset in finally so the defaults come back even when a query fails.
			ConfigurationUtil.fireChange("xdb.xpm.enable", null);
			ConfigurationUtil.fireChange("xdb.xpm.alarm.distinctSqlMetric", null);
			ConfigurationUtil.fireChange("xdb.xpm.alarm.totalSpent", null);
		}
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT fsql, fstack FROM t_cbs_shard_metric_main ORDER BY fsql DESC")) {
			for (String sql : sqls) {
				assertTrue(rs.next());
				assertEquals(sql, rs.getString(1));
				// The stored stack is the failure message, so a mismatch shows what was written.
				assertTrue(rs.getString(2).contains("shardingSQLCount: 3"), rs.getString(2));
			}
			// Exactly one stored row per query text is expected.
			assertFalse(rs.next());
		}
	}

	/**
	 * Reads every row of an XDB query into lists; numbers other than BigDecimal are read again
	 * with getLong so they compare equal to Long literals, and nulls stay null.
	 */
	private static List<List<Object>> rows(String sql) throws SQLException {
		List<List<Object>> ret = new ArrayList<>();
		try (ResultSet rs = XDB.get().query(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<Object> row = new ArrayList<>(n);
				for (int i = 1; i <= n; i++) {
					Object v = rs.getObject(i);
					row.add(v instanceof Number && !(v instanceof BigDecimal) ? rs.getLong(i) : v);
				}
				ret.add(row);
			}
		}
		return ret;
	}

	private static List<Object> column(String sql) throws SQLException {
		List<Object> ret = new ArrayList<>();
		// Dialect SQL goes straight to PostgreSQL over a fresh connection, outside XDB, and reads
		// each first column as a long; any other SQL goes through rows and keeps its first column.
		if (sql.startsWith("/*dialect*/")) {
			try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(sql)) {
				while (rs.next()) {
					ret.add(rs.getLong(1));
				}
			}
			return ret;
		}
		for (List<Object> row : rows(sql)) {
			ret.add(row.get(0));
		}
		return ret;
	}
}
