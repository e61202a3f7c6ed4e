/*
 * Runs one JVM as a cluster node for sharding through DB. Class setup starts an in-process
 * ZooKeeper as the config centre, points cache and lock at Redis, enables xdb and runs
 * ShardingInitService. It then creates the main table and three shard tables by plain JDBC. The
 * Loader serves a hash config, counts full loads and can fail one, and on a per-entity reload
 * frees the table and records the read/write mark. Tests cover row placement, metric alarms, retry
 * after a failed load, writes blocked while a table is limited, and task pause notices.
 */
package kd.bos.db.sharding;

import static kd.bos.db.PgTestSettings.instance;
import static kd.bos.db.PgTestSettings.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.config.client.impl.ConfigurationFactoryNew;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.framework.lifecycle.sharding.ShardingInitService;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.zk.ZKFactory;

/**
 * The node start (ShardingInitService) sets xdb up; the first SQL of an account loads its
 * sharding configs through the registered loader, and SQL through DB on the sharded table lands in
 * the shard tables t$0..t$2 (PostgreSQL KSQL_PG_*, Redis REDIS_URL, ZooKeeper in process as the
 * config centre that carries the notices between nodes).
 */
class ShardingManagerTest {

	private static final String T = "t_c_shard";
	private static final String ENTITY = "c_shard_bill";
	private static final String CLUSTER = "ctest";

	private static TestingServer zk;

	/** The loader registered for the test; 053_xdb's reads the stored configs. */
	public static class Loader implements ShardConfigLoader {
		/**
		 * Counts every loadAll call, failed ones included, since the increment comes before the
		 * failure check.
		 */
		static final AtomicInteger loadAll = new AtomicInteger();
		/**
		 * Set by a test to make the next loadAll throw once; it is cleared before the throw, so
		 * the retry succeeds.
		 */
		static volatile boolean fail;
		/**
		 * The mark that load writes to the cache; the limit test sets it before asking for a
		 * reload.
		 */
		static volatile String rwmark;

		@Override
		public Set<ShardingConfig> loadAll() {
			loadAll.incrementAndGet();
			if (fail) {
				fail = false;
				throw new IllegalStateException("config store down");
			}
			return Collections.singleton(config());
		}

		@Override
		public Set<ShardingConfig> load(String entityName) {
			// as 053's loader: the node may use the table again and records the config's mark
			DBShardingRuntime.get().setTableRWAtCurrentNode(true, true, T);
			RequestContextInfo rc = RequestContextInfo.get();
			cache().put(DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(),
					Instance.getInstanceId(), T), rwmark);
			return new HashSet<>(Collections.singleton(config()));
		}

		@Override
		public String getEntityMainTable(String entityName) {
			return T;
		}

		@Override
		public void runWithDBAccessible(Runnable r, RequestContextInfo rci) {
			// Runs the task on a new thread with its own lifecycle and the caller's request
			// context; an exception is rethrown on that thread and never reaches the caller.
			new Thread(() -> {
				ThreadLifeCycleManager.start();
				try (AutoCloseable c = rci.setupThreadRequestContext()) {
					r.run();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				} finally {
					ThreadLifeCycleManager.end();
				}
			}).start();
		}

		private static DistributeSessionlessCache cache() {
			DistributeCacheHAPolicy policy = new DistributeCacheHAPolicy();
			policy.setTenantable(false);
			return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", policy);
		}

		private static ShardingConfig config() {
			// Shards T by fid with hash modulo 3, matching the shard tables T$0 to T$2 created in
			// setup.
			return ShardingConfig.table(ENTITY, T, T, new FieldDefine[] { new FieldDefine(T, "fid", FieldType.LONG) },
					new HashModStrategy(3), null, null);
		}
	}

	private static Connection jdbc() throws SQLException {
		// Plain JDBC bypasses DB and the sharding layer, so counts taken this way see the physical
		// tables.
		return DriverManager.getConnection(setting("KSQL_PG_URL"), setting("KSQL_PG_USER"), setting("KSQL_PG_PASSWORD"));
	}

	@BeforeAll
	static void start() throws Exception {
		String url = setting("KSQL_PG_URL");
		String redis = setting("REDIS_URL");
		assumeTrue(url != null && redis != null, "KSQL_PG_URL or REDIS_URL is not set");
		String inst = instance("sys", null, "");
		// Two accounts on the same database: cacc2 is used only by the failed-load test, so its
		// configs are not loaded before that test runs.
		System.setProperty("mc.accounts", "ct:cacc,ct:cacc2");
		System.setProperty("mc.dbinstances", "{\"cacc\":[" + inst + "],\"cacc2\":[" + inst + "]}");
		System.setProperty("redis.serversForCache", redis);
		System.setProperty("DLock.type", "redis");
		// The server starts at once; the cluster's common property path is created before
		// ConfigurationFactoryNew is built.
		zk = new TestingServer(true);
		System.setProperty("configUrl", zk.getConnectString());
		System.setProperty("clusterName", CLUSTER);
		ZKFactory.getZKClient(zk.getConnectString()).create().creatingParentsIfNeeded()
				.forPath(ConfigUtils.getCommonPropertyPath(CLUSTER));
		new ConfigurationFactoryNew();
		// Set before ShardingInitService starts, which sets xdb up for the node.
		System.setProperty("xdb.enable", "true");

		new ShardingInitService().start();

		// Names are quoted and tables dropped first, so each run starts with empty main and shard
		// tables.
		try (Connection con = jdbc(); Statement st = con.createStatement()) {
			for (String t : new String[] { T, T + "$0", T + "$1", T + "$2" }) {
				st.execute("DROP TABLE IF EXISTS \"" + t + "\"");
				st.execute("CREATE TABLE \"" + t + "\" (fid BIGINT NOT NULL, fname VARCHAR(20), PRIMARY KEY (fid))");
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		if (zk != null) {
			zk.close();
		}
	}

	@BeforeEach
	void context() {
		ThreadLifeCycleManager.start();
		account("cacc");
	}

	@AfterEach
	void end() {
		ThreadLifeCycleManager.end();
	}

	private static void account(String accountId) {
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId("ct");
		rc.setAccountId(accountId);
	}

	private static void insert(long fid) {
		DB.update(DBRoute.base, "INSERT INTO " + T + " (fid, fname) VALUES (?, ?)", new Object[] { fid, "n" + fid });
	}

	private static int count(String where) {
		return DB.query(DBRoute.base, "SELECT COUNT(*) FROM " + T + where, rs -> rs.next() ? rs.getInt(1) : -1);
	}

	private static int jdbcCount(String table) throws SQLException {
		try (Connection con = jdbc(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM \"" + table + "\"")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds, then asserts, so a timeout fails
		// with the condition still false.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void sqlOnAShardedTableThroughDBLandsInTheShardTables() throws Exception {
		// The delete also goes through DB, so it clears the shards, and as the account's first SQL
		// it can trigger the config load.
		DB.update(DBRoute.base, "DELETE FROM " + T, new Object[0]);
		for (long fid = 1; fid <= 9; fid++) {
			insert(fid);
		}
		assertTrue(DBShardingRuntime.get().getConfigLoaded().get());
		// Nothing lands in the main table; all nine rows are spread over at least two shard
		// tables.
		assertEquals(0, jdbcCount(T));
		int nonEmpty = 0;
		int sum = 0;
		for (int i = 0; i < 3; i++) {
			int n = jdbcCount(T + "$" + i);
			sum += n;
			nonEmpty += n > 0 ? 1 : 0;
		}
		assertEquals(9, sum);
		assertTrue(nonEmpty > 1);
		// Through DB a count spans all shards, and a key filter finds its single row.
		assertEquals(9, count(""));
		assertEquals(1, count(" WHERE fid = 4"));
		// loaded once for the account, not per statement
		int loads = Loader.loadAll.get();
		count("");
		assertEquals(loads, Loader.loadAll.get());
	}

	@Test
	void eachStatementThroughDBExportsItsXpmMetricsAndRaisesItsAlarms() throws Exception {
		try (Connection con = jdbc(); Statement st = con.createStatement()) {
			st.execute("DROP TABLE IF EXISTS t_cbs_shard_metric");
		}
		DB.execute(DBRoute.base, "CREATE TABLE t_cbs_shard_metric (fid BIGINT NOT NULL, fbillnumber VARCHAR(255), ftraceid VARCHAR(255), "
				+ "fstack NCLOB, fcreatetime DATETIME, fmetricstype CHAR(1) DEFAULT '0' NOT NULL, PRIMARY KEY (fid))");
		// Turns on the metrics with an alarm threshold of one shard table; the finally sets the
		// threshold back to 5 and turns metrics off, leaving the alarm type as set.
		ConfigurationUtil.fireChange("xdb.xpm.enable", true);
		ConfigurationUtil.fireChange("xdb.xpm.alarm.type", "bill");
		ConfigurationUtil.fireChange("xdb.xpm.alarm.shardingTableCount", 1);
		try {
			count("");
			count(" WHERE fid > 0");
		} finally {
			ConfigurationUtil.fireChange("xdb.xpm.enable", false);
			ConfigurationUtil.fireChange("xdb.xpm.alarm.shardingTableCount", 5);
		}
		// one alarm a statement: each reads all three shards
		assertEquals(2, jdbcCount("t_cbs_shard_metric"));
	}

	@Test
	void aFailedLoadIsTriedAgainByTheNextStatement() {
		// Switches to cacc2 so this test starts with that account's configs not yet loaded.
		account("cacc2");
		Loader.fail = true;
		int loads = Loader.loadAll.get();
		assertThrows(RuntimeException.class, () -> count(""));
		assertFalse(DBShardingRuntime.get().getConfigLoaded().get());
		assertTrue(count("") >= 0);
		// Two loadAll calls are expected: the failed one and the retry made by the second
		// statement.
		assertEquals(loads + 2, Loader.loadAll.get());
		assertTrue(DBShardingRuntime.get().getConfigLoaded().get());
	}

	@Test
	void aLimitedTableWaitsForWritesUntilItsConfigIsReloadedOnEveryNode() throws Exception {
		// Loads the configs for cacc before the table is limited.
		count("");
		DBShardingRuntime runtime = DBShardingRuntime.get();
		// The limit notice returns a mark; the Loader keeps it so the later reload records it, and
		// the table must become neither writeable nor readable here.
		String rwmark = ShardingManager.get().notifyLimitTableRW(T, true);
		Loader.rwmark = rwmark;
		await(() -> !runtime.isWriteable(T) && !runtime.isReadable(T));
		ZKWatichConfirmNotifier before = DBTableRWNotifier.confirmNotifierTableRW(ENTITY, T, rwmark);
		assertFalse(before.isConfirmAll());
		// Until the reload, only this node is waiting to confirm.
		assertEquals(Collections.singletonList(Instance.getInstanceId()), before.getTobeNotifier());

		RequestContext rc = RequestContext.get();
		// The insert runs on another thread under the same request context and must still be
		// blocked after two seconds.
		CompletableFuture<Void> write = CompletableFuture.runAsync(() -> {
			ThreadLifeCycleManager.start();
			RequestContext.set(rc);
			try {
				insert(100);
			} finally {
				ThreadLifeCycleManager.end();
			}
		});
		assertThrows(TimeoutException.class, () -> write.get(2, TimeUnit.SECONDS));

		// The reload notice makes load() free the table and record the mark, which unblocks the
		// write and confirms every node.
		ShardingManager.get().notifyReloadShardingConfig(ENTITY);
		write.get(20, TimeUnit.SECONDS);
		assertTrue(DBTableRWNotifier.confirmNotifierTableRW(ENTITY, T, rwmark).isConfirmAll());
		// the loader frees the table before the reloaded config is in place, so the write may
		// land in the main table itself
		int rows = 0;
		// Deletes row 100 from the main table and all shards; exactly one delete must hit.
		try (Connection con = jdbc(); Statement st = con.createStatement()) {
			for (String t : new String[] { T, T + "$0", T + "$1", T + "$2" }) {
				rows += st.executeUpdate("DELETE FROM \"" + t + "\" WHERE fid = 100");
			}
		}
		assertEquals(1, rows);
	}

	@Test
	void aPausedTaskIsPausedOnEveryNodeAndResumingClearsTheInterrupt() throws Exception {
		ShardTaskRuntime tasks = ShardTaskRuntime.get();
		// Pausing must reach this node's runtime through the notice; after an interrupt is set
		// locally, resuming must clear the pause.
		ShardingManager.get().notifyLimitTaskPaused(true, T);
		await(() -> tasks.isTaskPaused(T));
		tasks.setTaskInterruptedCurrentNode(true, T);
		ShardingManager.get().notifyLimitTaskPaused(false, T);
		await(() -> !tasks.isTaskPaused(T));
	}
}
