/*
 * Checks how the sharding engine rewrites SQL against two tables. T is a main table, hash-sharded
 * on fid into three tables, and E is its child, routed through fid to the same index. setUp drops
 * leftover tables, creates the prototype and three sharding tables for each, and registers both
 * configs. The tests call ShardingEngineFactory.get().sharding and find sharding table names in
 * the rewritten SQL as whitespace-separated tokens that contain '$'. Expected names are built from
 * HashCodeUtil's hash modulo 3.
 */
package kd.bos.xdb.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * The rules the routing rests on: an IN list, of literals or of placeholders, takes one parameter
 * position and routes by each of its values; tables of one group in one statement go to the same
 * sharding index; a removed main config is gone for its entity too.
 */
class ShardingEngineTest {

	/**
	 * Main table name; its sharding tables are expected as T$0 to T$2.
	 */
	private static final String T = "t_xdb_eng";
	private static final String E = "t_xdb_eng_e";

	/**
	 * Opened in setUp by setupThread and closed in tearDown.
	 */
	private static ExtContextThreadCloser closer;

	@BeforeAll
	static void setUp() throws Exception {
		ExtContext ctx = XDBTestSupport.setup();
		// The child table shares the index PK store of its main table, kept in the distributed cache.
		String redis = XDBTestSupport.setting("REDIS_URL");
		// If this assumption fails in @BeforeAll, every test of the class is aborted.
		assumeTrue(redis != null, "REDIS_URL is not set");
		System.setProperty("redis.serversForCache", redis);
		XDBConfig.get().setEnableSharding(true);
		closer = ctx.setupThread();
		TableManager tm = XDBConfig.getTableManager();
		for (String t : new String[] { T, E }) {
			// The suffixes cover the plain table, its $ori and $_ variants and indexes 0 to 2. "if
			// exists" lets a first run pass, and quoting keeps a name with '$' as one identifier.
			for (String s : new String[] { "", "$ori", "$_", "$0", "$1", "$2" }) {
				XDBTestSupport.execute("/*dialect*/drop table if exists \"" + t + s + "\"");
			}
		}
		XDBTestSupport.execute("CREATE TABLE " + T + " (fid BIGINT NOT NULL, fname VARCHAR(50), PRIMARY KEY (fid))");
		XDBTestSupport.execute("CREATE TABLE " + E + " (fentryid BIGINT NOT NULL, fid BIGINT, fqty INT, PRIMARY KEY (fentryid))");
		for (String t : new String[] { T, E }) {
			// The prototype comes first, then sharding tables 0, 1 and 2, one per index of
			// HashModStrategy(3).
			tm.createPrototypeTable(t);
			for (int i = 0; i < 3; i++) {
				tm.createShardingTable(t, i);
			}
		}
		// Main config: T sharded on its LONG column fid by HashModStrategy(3).
		ShardingConfig main = ShardingConfig.table(T, T, T, new FieldDefine[] { new FieldDefine(T, "fid", FieldType.LONG) },
				new HashModStrategy(3), null, null);
		XDBConfig.getShardingConfigProvider().addConfig(main);
		// E is tied to main through its fid and main's fid, so an E row is expected at the index
		// its fid gives in T.
		XDBConfig.getShardingConfigProvider().addConfig(ShardingConfig.childrenTable(E, E, "fid", "fid", main));
	}

	@AfterAll
	static void tearDown() {
		closer.close();
	}

	@Test
	void inListsRouteByEachValue() {
		Set<String> tables = new TreeSet<>();
		// For each IN value this adds T$ plus its hash modulo 3. The TreeSet drops a table that
		// two values share and sorts the names for comparison.
		for (long v : new long[] { 1, 4, 5 }) {
			tables.add(T + "$" + HashCodeUtil.getHashCode(new Object[] { v }) % 3);
		}
		List<SQLInfo> literal = sharding("SELECT fid FROM " + T + " WHERE fid IN (1, 4, 5)");
		assertEquals(tables, tables(literal, 0));
		// The literal list becomes a single parameter at position 0 that holds an array of the
		// three values.
		assertEquals("[1, 4, 5]", Arrays.toString((Object[]) literal.get(0).getParams()[0]));
		List<SQLInfo> placeholders = sharding("SELECT fid FROM " + T + " WHERE fid IN (?, ?, ?) AND fname = ?", 1L, 4L, 5L, "x");
		assertEquals(tables, tables(placeholders, 0));
		// The three placeholders also become parameter 0, so fname's value moves from position 3
		// to position 1.
		assertEquals("x", placeholders.get(0).getParams()[1]);
	}

	@Test
	void tablesOfOneGroupShareTheIndex() {
		String t4 = "$" + HashCodeUtil.getHashCode(new Object[] { 4L }) % 3;
		List<SQLInfo> one = sharding("SELECT a.fid, b.fqty FROM " + T + " a JOIN " + E + " b ON a.fid = b.fid WHERE a.fid = ?", 4L);
		// A fixed value of a.fid yields one statement, and the joined table E takes the same
		// suffix.
		assertEquals(1, one.size());
		assertEquals(T + t4, tables(one, 0).iterator().next());
		assertEquals(E + t4, tables(one, 1).iterator().next());
		List<SQLInfo> all = sharding("SELECT a.fid, b.fqty FROM " + T + " a LEFT JOIN " + E + " b ON a.fid = b.fid WHERE a.fname = ?", "x");
		// With no sharding value there is one statement per index, 3 in all. In each, the two
		// table suffixes must agree, so T$i is never joined with E$j.
		assertEquals(3, all.size());
		for (SQLInfo si : all) {
			List<String> pair = new ArrayList<>();
			// Only the text from '$' on is compared, so the two table names need not match.
			for (String t : si.getSql().split("\\s+")) {
				if (t.contains("$")) {
					pair.add(t.substring(t.indexOf('$')));
				}
			}
			assertEquals(pair.get(0), pair.get(1), si.getSql());
		}
	}

	@Test
	void aRemovedMainConfigIsNoLongerFoundByItsEntity() {
		// Adds and then removes a third table. Here table, entity and the third name are all t, so
		// removeConfig by t must also clear the lookup by entity.
		ShardingConfigProvider p = XDBConfig.getShardingConfigProvider();
		String t = "t_xdb_eng_r";
		p.addConfig(ShardingConfig.table(t, t, t, new FieldDefine[] { new FieldDefine(t, "fid", FieldType.LONG) },
				new HashModStrategy(3), null, null));
		p.removeConfig(t);
		assertNull(p.getConfigByEntity(t));
	}

	/**
	 * Copies the engine's SQLInfo array into a list that the helpers can index.
	 */
	private static List<SQLInfo> sharding(String sql, Object... params) {
		List<SQLInfo> ret = new ArrayList<>();
		for (SQLInfo si : ShardingEngineFactory.get().sharding(sql, params).getSQLInfos()) {
			ret.add(si);
		}
		return ret;
	}

	/**
	 * The n-th sharding table named in each SQL.
	 */
	private static Set<String> tables(List<SQLInfo> sis, int n) {
		Set<String> ret = new TreeSet<>();
		for (SQLInfo si : sis) {
			List<String> names = new ArrayList<>();
			// Backticks are stripped so names compare unquoted. Splitting on whitespace keeps a
			// name whole only while no comma or parenthesis touches it. names.get(n) throws if a
			// statement names fewer than n + 1 sharding tables.
			for (String t : si.getSql().replace("`", "").split("\\s+")) {
				if (t.contains("$")) {
					names.add(t);
				}
			}
			ret.add(names.get(n));
		}
		return ret;
	}
}
