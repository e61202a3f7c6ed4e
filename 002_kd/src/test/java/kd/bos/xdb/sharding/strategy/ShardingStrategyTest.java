/*
 * Sets up one table per entry of KINDS, each sharded on one column by a different strategy, then
 * writes and reads through XDB and the sharding engine to see where rows land. setUp drops every
 * table left from earlier runs that matches the prefix, then creates each table and its prototype
 * and registers its config. strategies[i] is paired with KINDS[i] by index. The tests check a
 * row's place by counting rows in a quoted sharding table over a raw JDBC connection. They find a
 * statement's target by cutting the token after FROM out of the rewritten SQL. Later tests add
 * their own tables and configs the same way.
 */
package kd.bos.xdb.sharding.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;
import kd.bos.xdb.sharding.strategy.value.LongValueStrategy;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.transaction.XDBTransactionHook;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * Each strategy routes an inserted row to its sharding table, which is created from the
 * prototype on the first write, and a read with the sharding value finds the row there again;
 * reads of values without a table go to the prototype, range reads to the tables in range; an
 * update of the sharding key moves the row to the key's new table.
 */
class ShardingStrategyTest {

	/**
	 * Prefix of every table here; setUp drops tables matching P% before creating its own.
	 */
	private static final String P = "t_xdb_st_";
	/**
	 * Table suffixes, in the same order as the strategies array in setUp and the expected array in
	 * the first test.
	 */
	private static final String[] KINDS = { "month", "pkmod", "hash", "map", "idseq", "long", "cust" };

	private static ExtContext ctx;
	private static ExtContextThreadCloser closer;

	/**
	 * A custom strategy as the host names it by class: the value modulo the "mod" parameter.
	 */
	public static final class ModCustomStrategy extends BaseCustomStrategy {
		/**
		 * paramMap must hold "mod"; shardingIndex reads it on each call.
		 */
		public ModCustomStrategy(Map<String, String> paramMap) {
			super(paramMap);
		}

		/**
		 * Nothing to prepare, because mod is parsed per call.
		 */
		@Override
		protected void onInitConfig() {
		}

		@Override
		public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
			// Only the first value counts: flong 27 with mod 4 gives index 3, the cust entry
			// expected below. A negative value gives a negative index, because Java's % keeps the
			// dividend's sign. A missing mod throws NumberFormatException, and a non-Number value
			// throws ClassCastException.
			return new long[] { ((Number) values[0]).longValue() % Long.parseLong(paramMap.get("mod")) };
		}

		@Override
		public boolean isExplicitFilter(FilterType filterType) {
			return FilterTypeUtil.isExplicit(filterType);
		}

		@Override
		public String[] getAllShardingTables(boolean onlyExists) {
			try {
				// Returns the table manager's sharding tables for this config's table, whatever
				// onlyExists is. SQLException is wrapped because this method declares no checked
				// exception.
				return XDBConfig.getTableManager().getShardingTable(config.getTable());
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		// Queries that merge shards build Algo data sets, which run only in a managed thread.
		ThreadLifeCycleManager.start();
		ctx = XDBTestSupport.setup();
		// Map strategies keep index PK versions in the distributed cache.
		String redis = XDBTestSupport.setting("REDIS_URL");
		assumeTrue(redis != null, "REDIS_URL is not set");
		System.setProperty("redis.serversForCache", redis);
		XDBConfig.get().setEnableSharding(true);
		closer = ctx.setupThread();
		// Table names are collected before any drop, so the metadata result set is fully read
		// first.
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement(); ResultSet rs = con
				.getMetaData().getTables(null, null, P + "%", new String[] { "TABLE" })) {
			List<String> old = new ArrayList<>();
			while (rs.next()) {
				old.add(rs.getString("TABLE_NAME"));
			}
			for (String t : old) {
				// Quoted so that a name containing '$' is one identifier.
				stmt.execute("/*dialect*/drop table if exists \"" + t + "\"");
			}
		}
		Map<String, String> mapParams = new HashMap<>();
		mapParams.put("pattern", "yyyy-MM");
		Map<String, String> custParams = new HashMap<>();
		// With mod 4, flong 27 routes to index 3.
		custParams.put("mod", "4");
		// Each row gives the strategy, the sharding column and its type.
		Object[][] strategies = {
				{ new DateMonthSrategy(), "fdate", FieldType.DATE }, { new PKModStrategy(3), "fid", FieldType.LONG },
				{ new HashModStrategy(3), "fid", FieldType.LONG }, { new MapStrategy(mapParams), "fname", FieldType.STRING },
				{ new IDSequenceStrategy("yyyy-MM"), "fid", FieldType.LONG }, { new LongValueStrategy(), "flong", FieldType.LONG },
				{ new ModCustomStrategy(custParams), "flong", FieldType.LONG } };
		TableManager tm = XDBConfig.getTableManager();
		for (int i = 0; i < KINDS.length; i++) {
			String t = P + KINDS[i];
			// Every kind gets the same columns, so one INSERT fits all of them.
			XDBTestSupport.execute("CREATE TABLE " + t
					+ " (fid BIGINT NOT NULL, fdate DATETIME, fname VARCHAR(50), flong BIGINT, PRIMARY KEY (fid))");
			tm.createPrototypeTable(t);
			XDBConfig.getShardingConfigProvider().addConfig(ShardingConfig.table(t, t, t,
					new FieldDefine[] { new FieldDefine(t, (String) strategies[i][1], (FieldType) strategies[i][2]) },
					(ShardingStrategy) strategies[i][0], null, null));
		}
		// The map kind also needs its map table, made after its config is registered.
		tm.createMapTable(P + "map");
	}

	@AfterAll
	static void tearDown() {
		// The reverse of setUp's order: the thread context closes before the thread manager ends.
		closer.close();
		ThreadLifeCycleManager.end();
	}

	@Test
	void eachStrategyRoutesRowsToItsTable() throws Exception {
		// March 2024 for every insert, so the month kind should pick 202403.
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05");
		long fid = new XDBTestSupport.TestIDGenner().id();
		// The month in which the test ID generator made fid, formatted yyyyMM, is the index
		// expected for idseq.
		String month = new SimpleDateFormat("yyyyMM").format(new XDBTestSupport.TestIDGenner().getCreateTime(fid));
		// pkmod and hash use two different hash functions of fid, each modulo 3. long takes the
		// flong value 27 itself, and cust gives 27 % 4 = 3.
		Object[][] expected = { { "month", 202403L },
				{ "pkmod", (long) (HashCodeUtil.getHashCodeSingle(fid) % 3) },
				{ "hash", (long) (HashCodeUtil.getHashCode(new Object[] { fid }) % 3) }, { "map", 0L },
				{ "idseq", Long.parseLong(month) }, { "long", 27L }, { "cust", 3L } };
		for (Object[] e : expected) {
			String t = P + e[0];
			// The same row goes into each kind, and the assertion names the table that failed.
			XDB.get().update("INSERT INTO " + t + " (fid, fdate, fname, flong) VALUES (?, ?, ?, ?)", fid, date, "A", 27L);
			assertEquals(1, count("\"" + t + "$" + e[1] + "\""), t);
		}
		// Reads with the sharding value go to the row's table.
		assertEquals(P + "hash$" + expected[2][1], table("SELECT fid FROM " + P + "hash WHERE fid = ?", fid));
		assertEquals(P + "month$202403", table("SELECT fid FROM " + P + "month WHERE fdate = ?", date));
		assertEquals(P + "map$0", table("SELECT fid FROM " + P + "map WHERE fname = ?", "A"));
		// No table for the value: the prototype answers.
		assertEquals(P + "month$_", table("SELECT fid FROM " + P + "month WHERE fdate = ?",
				new SimpleDateFormat("yyyy-MM-dd").parse("1999-01-01")));
		// Ranges pick the existing tables in range.
		assertEquals(P + "month$202403", table("SELECT fid FROM " + P + "month WHERE fdate >= ?", date));
		// A bracket in a LIKE value is no regex, and an empty IN set finds no row.
		assertEquals(P + "map$0", table("SELECT fid FROM " + P + "map WHERE fname LIKE ?", "A(%"));
		// The cast to Object makes the empty Long[] one parameter for IN (?), not the varargs
		// array itself.
		try (ResultSet rs = XDB.get().query("SELECT fid FROM " + P + "hash WHERE fid IN (?)", (Object) new Long[0])) {
			assertFalse(rs.next());
		}
	}

	@Test
	void mapTablesCreatedThroughXdbTakeRows() throws Exception {
		// The second form names the primary key constraint.
		String[] keys = { "PRIMARY KEY (fid)", "CONSTRAINT pk_" + P + "ddlnamed PRIMARY KEY (fid)" };
		for (int i = 0; i < keys.length; i++) {
			String t = P + (i == 0 ? "ddlmap" : "ddlnamed");
			Map<String, String> params = new HashMap<>();
			params.put("pattern", "yyyy-MM");
			// Unlike setUp, the config is registered first and the table is created through XDB,
			// with no prototype or map table made by hand.
			XDBConfig.getShardingConfigProvider().addConfig(ShardingConfig.table(t, t, t,
					new FieldDefine[] { new FieldDefine(t, "fname", FieldType.STRING) }, new MapStrategy(params), null, null));
			XDB.get().update("CREATE TABLE " + t + " (fid BIGINT NOT NULL, fname VARCHAR(50), " + keys[i] + ")");
			XDB.get().update("INSERT INTO " + t + " (fid, fname) VALUES (?, ?)", 1L, "A");
			// The only name, A, is expected at map index 0.
			assertEquals(1, count("\"" + t + "$0\""), t);
		}
	}

	@Test
	void mapFieldFiltersMatchTheKeysRowsWereStoredUnder() throws Exception {
		String t = P + "map2";
		XDBTestSupport.execute("CREATE TABLE " + t + " (fid BIGINT NOT NULL, fname VARCHAR(50), flong BIGINT, PRIMARY KEY (fid))");
		XDBConfig.getTableManager().createPrototypeTable(t);
		XDBConfig.getShardingConfigProvider().addConfig(ShardingConfig.table(t, t, t, new FieldDefine[] {
				new FieldDefine(t, "fname", FieldType.STRING), new FieldDefine(t, "flong", FieldType.LONG) },
				new MapStrategy(new HashMap<>()), null, null));
		// Made after the config is registered, as in setUp.
		XDBConfig.getTableManager().createMapTable(t);
		// The filter below names the blank and B, and it expects exactly tables $0 and $1.
		String[] names = { " ", "B", "C" };
		for (int i = 0; i < names.length; i++) {
			XDB.get().update("INSERT INTO " + t + " (fid, fname, flong) VALUES (?, ?, ?)", (long) i, names[i], 5L);
		}
		// A blank name is stored under the empty key part, and a filter on it finds that table.
		Set<String> tables = new TreeSet<>();
		for (SQLInfo si : ShardingEngineFactory.get().sharding("SELECT fid FROM " + t + " WHERE fname IN (?, ?) AND flong >= ?",
				new Object[] { " ", "B", 1L }).getSQLInfos()) {
			// (?s) lets .* cross line breaks. The greedy prefix means the last FROM wins, and the
			// group keeps the token after it.
			tables.add(si.getSql().replaceAll("(?s).*FROM\\s+(\\S+).*", "$1"));
		}
		assertEquals("[" + t + "$0, " + t + "$1]", tables.toString());
	}

	@Test
	void updatingTheShardingKeyMovesTheRow() throws Exception {
		String t = P + "pkmove";
		XDBTestSupport.execute("CREATE TABLE " + t + " (fid BIGINT NOT NULL, fname VARCHAR(50), PRIMARY KEY (fid))");
		XDBConfig.getTableManager().createPrototypeTable(t);
		XDBConfig.getShardingConfigProvider().addConfig(ShardingConfig.table(t, t, t,
				new FieldDefine[] { new FieldDefine(t, "fid", FieldType.LONG) }, new PKModStrategy(3), null, null));
		long from = 1L;
		long to = 2L;
		// Steps up from 2 until to hashes to a different table than from, so the update has to
		// move the row.
		while (HashCodeUtil.getHashCodeSingle(to) % 3 == HashCodeUtil.getHashCodeSingle(from) % 3) {
			to++;
		}
		XDB.get().update("INSERT INTO " + t + " (fid, fname) VALUES (?, ?)", from, "A");
		// The host names the root transaction that the move's listener joins.
		XDBTransactionHook.init(() -> 0L);
		XDB.get().update("UPDATE " + t + " SET fid = ? WHERE fid = ?", to, from);
		// Counted straight in the tables: no row is left in from's table and one is in to's.
		assertEquals(0, count("\"" + t + "$" + HashCodeUtil.getHashCodeSingle(from) % 3 + "\""));
		assertEquals(1, count("\"" + t + "$" + HashCodeUtil.getHashCodeSingle(to) % 3 + "\""));
	}

	private static String table(String sql, Object... params) {
		ShardingResult sr = ShardingEngineFactory.get().sharding(sql, params);
		// The SQL of the first statement is built as the message before assertEquals runs, so an
		// empty result throws ArrayIndexOutOfBoundsException instead.
		assertEquals(1, sr.getSQLInfos().length, sr.getSQLInfos()[0].getSql());
		// Backticks are stripped after the cut, so callers compare unquoted names.
		return sr.getSQLInfos()[0].getSql().replaceAll("(?s).*FROM\\s+(\\S+).*", "$1").replace("`", "");
	}

	private static int count(String table) throws Exception {
		// A fresh connection per count; callers pass the name already quoted.
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("/*dialect*/select count(*) from " + table)) {
			// count(*) always returns one row, so next() is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}
}
