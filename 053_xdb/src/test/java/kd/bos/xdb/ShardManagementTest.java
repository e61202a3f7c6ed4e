/*
 * Runs against live services: start() points the platform at the PostgreSQL and Redis settings
 * through system properties and starts ZooKeeper. It then builds the manager tables, the stored
 * configs and a table with three filled shard tables before ShardingInitService starts, so every
 * later step finds them. Each test runs inside a RequestContext for tenant xt and account xacc,
 * which context() opens with ThreadLifeCycleManager after re-inserting the configs, and end()
 * closes. The sql, jdbcLong and jdbcString helpers open a new JDBC connection per call, outside
 * the platform, to set up rows and read back what the services wrote.
 */
package kd.bos.xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.config.client.impl.ConfigurationFactoryNew;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.framework.lifecycle.sharding.ShardingInitService;
import kd.bos.ksql.TransUtil;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.xdb.changetask.ShardChangeTaskInfo;
import kd.bos.xdb.changetask.ShardChangeTaskNotifier;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardConfigStrategyFactory;
import kd.bos.xdb.entity.ShardDetailEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.mservice.SyncEntityTableContext;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.repository.impl.ShardConfigLoaderImpl;
import kd.bos.xdb.service.ShardingTerminateServiceHelper;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateHashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.ModHashStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.Consistency.ClusterTableRWConfirm;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.indexmove.ShardingIndexMoveService;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

/**
 * Sharding management on PostgreSQL (KSQL_PG_*), Redis (REDIS_URL) and an in-process
 * ZooKeeper as config centre: the stored configs load into ShardingConfigs (and register the
 * tables in t_cbs_shard_detail), the strategy factory, the fast index task chain on a table with
 * three shards (count, move, PK table, read/write switch confirmed by the node, and the clean-up of
 * a paused task), and the change-task notice.
 */
class ShardManagementTest {

	private static final String ENTITY = "x_shard_bill";
	private static final String T = "t_x_shard";
	private static final String CLUSTER = "xtest";

	private static TestingServer zk;

	/**
	 * A system property wins over the environment variable of the same name; the result is null
	 * when neither is set.
	 */
	private static String setting(String name) {
		String v = System.getProperty(name);
		return v != null ? v : System.getenv(name);
	}

	private static Connection jdbc() throws SQLException {
		return DriverManager.getConnection(setting("KSQL_PG_URL"), setting("KSQL_PG_USER"), setting("KSQL_PG_PASSWORD"));
	}

	private static void sql(String... sqls) throws SQLException {
		try (Connection con = jdbc(); Statement st = con.createStatement()) {
			for (String s : sqls) {
				st.execute(s);
			}
		}
	}

	/**
	 * Reads the first column of the first row; the query must return at least one row, since the
	 * result of next() is not checked.
	 */
	private static long jdbcLong(String sql) throws SQLException {
		try (Connection con = jdbc(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static String jdbcString(String sql) throws SQLException {
		try (Connection con = jdbc(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	/**
	 * Recreates every table the classpath script declares, dropping any copy left from an earlier
	 * run before creating it.
	 */
	private static void script(String resource) throws Exception {
		String text;
		try (InputStream in = ShardManagementTest.class.getClassLoader().getResourceAsStream(resource)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection con = jdbc(); Statement st = con.createStatement()) {
			// A statement ends at a semicolon followed by optional whitespace and a newline, so a
			// semicolon in the middle of a line does not split.
			for (String s : text.split(";\\s*\n")) {
				// Removes whole lines that start with --; a chunk made only of comments becomes
				// empty and is skipped.
				s = s.replaceAll("(?m)^--.*$", "").trim();
				if (!s.isEmpty()) {
					// Every statement must start with CREATE TABLE, and a space must follow the
					// table name: for CREATE TABLE t_a (fid ...) the name is t_a, which the DROP
					// then uses.
					String table = s.substring("CREATE TABLE ".length(), s.indexOf(' ', "CREATE TABLE ".length()));
					st.execute("DROP TABLE IF EXISTS " + table);
					// Only the CREATE text goes through TransUtil.translate before it runs; the
					// DROP is sent as written.
					st.execute(TransUtil.translate(s, 5));
				}
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		String url = setting("KSQL_PG_URL");
		String redis = setting("REDIS_URL");
		// If either setting is missing, the assumption aborts the whole class, so no test runs and
		// stop() finds zk still null.
		assumeTrue(url != null && redis != null, "KSQL_PG_URL or REDIS_URL is not set");
		URI u = URI.create(url.substring(5));
		String inst = "{\"routeKey\":\"sys\",\"dbip\":\"" + u.getHost() + "\",\"dbtype\":\"1\",\"dbport\":\"" + u.getPort()
				+ "\",\"dbInsatnce\":\"" + u.getPath().substring(1) + "\",\"dbuser\":\"" + setting("KSQL_PG_USER")
				+ "\",\"dbpassword\":\"" + setting("KSQL_PG_PASSWORD") + "\"}";
		// Tenant xt maps to account xacc, the same pair that context() sets on the RequestContext,
		// and xacc's database instance is the JSON built above.
		System.setProperty("mc.accounts", "xt:xacc");
		System.setProperty("mc.dbinstances", "{\"xacc\":[" + inst + "]}");
		System.setProperty("redis.serversForCache", redis);
		System.setProperty("DLock.type", "redis");
		// Maps ENTITY to table T on route sys with fid as Long; the loader test expects that route
		// key and the shard field T#fid#LONG.
		System.setProperty("orm.entity." + ENTITY, T + ";sys;fid:Long;fname:String");
		System.setProperty("xdb.shardingmoving.parallel.enable", "false");
		// TestingServer(true) starts at once, and its connect string becomes the config centre for
		// cluster xtest.
		zk = new TestingServer(true);
		System.setProperty("configUrl", zk.getConnectString());
		System.setProperty("clusterName", CLUSTER);
		// The cluster's common property node is created before ConfigurationFactoryNew is
		// constructed.
		kd.bos.zk.ZKFactory.getZKClient(zk.getConnectString()).create().creatingParentsIfNeeded()
				.forPath(ConfigUtils.getCommonPropertyPath(CLUSTER));
		new ConfigurationFactoryNew();
		System.setProperty("xdb.enable", "true");

		// The manager tables must come first, because configs() inserts into t_cbs_shard_config
		// and t_cbs_shard_fastindexcfg.
		script("kd/bos/xdb/xdb_manager_tables.sql");
		script("kd/bos/xdb/xdb_tables.sql");
		configs();
		// the platform database's KSQL procedures (p_modifyobjectname renames a table)
		try (InputStream in = ShardManagementTest.class.getResourceAsStream("/kd/bos/ksql/procedures/postgresql/procedures.sql")) {
			// The whole procedures file is sent as one statement, not split the way the table
			// scripts are.
			sql(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Drops every table whose name starts with T, such as shard tables and PK tables left by
		// an earlier run, so the counts below start from a known state; the names are quoted
		// because they contain $.
		try (Connection con = jdbc(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT tablename FROM pg_tables WHERE tablename LIKE '" + T + "%'")) {
			while (rs.next()) {
				sql("DROP TABLE \"" + rs.getString(1) + "\"");
			}
		}
		for (int i = 0; i < 3; i++) {
			sql("CREATE TABLE \"" + T + "$" + i + "\" (fid BIGINT NOT NULL, fname VARCHAR(20), PRIMARY KEY (fid))");
			for (int j = 0; j < 3; j++) {
				// Shard i gets the keys whose remainder mod 3 is i: i = 0 gives 3, 6 and 9, i = 1
				// gives 1, 4 and 7, and i = 2 gives 2, 5 and 8. That makes nine rows in all, each
				// named n plus its key.
				long fid = 3 * j + (i == 0 ? 3 : i);
				sql("INSERT INTO \"" + T + "$" + i + "\" VALUES (" + fid + ", 'n" + fid + "')");
			}
		}
		// The base table T stays empty; all nine rows live in the shards.
		sql("CREATE TABLE " + T + " (fid BIGINT NOT NULL, fname VARCHAR(20), PRIMARY KEY (fid))");
		// Started last, once the configs, the scripts' tables and the shard tables all exist.
		new ShardingInitService().start();
	}

	/** the stored configs: one sharded entity waiting for its fast index move, one without strategy */
	private static void configs() throws SQLException {
		// Resets both config tables. Config 1001 uses PKModStrategy with index_pk=true and mod=3,
		// matching the three shards. Config 1002 has an empty strategy, and the loader test
		// expects a single config. Row 2001 ties the fast index field fname to config 1001.
		sql("DELETE FROM t_cbs_shard_config", "DELETE FROM t_cbs_shard_fastindexcfg",
				"INSERT INTO t_cbs_shard_config VALUES (1001, '" + ENTITY + "', 'fid', 'PKModStrategy', 'index_pk=true\nmod=3', '4', 0, '1')",
				"INSERT INTO t_cbs_shard_config VALUES (1002, 'x_plain_bill', 'fid', '', '', '0', 0, '')",
				"INSERT INTO t_cbs_shard_fastindexcfg VALUES (2001, 1001, '" + ENTITY + "', 'fname', '1', ' ')");
	}

	@AfterAll
	static void stop() throws Exception {
		if (zk != null) {
			zk.close();
		}
	}

	@BeforeEach
	void context() throws SQLException {
		// Re-inserted before each test because the chain test rewrites config 1001's status and
		// parameters and the fast index row's status.
		configs();
		ThreadLifeCycleManager.start();
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId("xt");
		rc.setAccountId("xacc");
	}

	@AfterEach
	void end() {
		ThreadLifeCycleManager.end();
	}

	@Test
	void storedConfigsLoadIntoShardingConfigsAndRegisterTheirTables() throws Exception {
		// Loads every stored config; only the entity with a strategy comes back.
		Set<ShardingConfig> configs = new ShardConfigLoaderImpl().loadAll();
		assertEquals(1, configs.size());
		ShardingConfig sc = configs.iterator().next();
		assertEquals(T, sc.getTable());
		assertTrue(sc.getShardingStrategy() instanceof PKModStrategy);
		assertTrue(sc.isIndexPK());
		assertEquals("sys", sc.getOptions().getDbRouteKey());
		// An entity with no stored config loads as an empty result rather than an error.
		assertTrue(new ShardConfigLoaderImpl().load("x_none_bill").isEmpty());

		// shard-detail upgrade: the account has the detail table, so loading registered the table
		List<ShardDetailEntity> details = ShardDetailRepository.get().loadDetailList(ENTITY);
		assertEquals(1, details.size());
		// The stored shard field joins the table, the key field and the type declared for fid in
		// the orm.entity property.
		assertEquals(T + "#fid#LONG", details.get(0).getShardfield());
		// an entity table sync replaces details that no longer match the runtime tables
		sql("INSERT INTO t_cbs_shard_detail (fid, fentitynumber, ftablename) VALUES (9001, '" + ENTITY + "', 't_x_old')");
		// Inside the sync context, loading the config again drops the stale t_x_old detail and
		// keeps the one for T.
		try (SyncEntityTableContext ctx = SyncEntityTableContext.create()) {
			ShardConfigRepository.get().loadConfig(ENTITY).toShardingConfigs();
		}
		details = ShardDetailRepository.get().loadDetailList(ENTITY);
		assertEquals(1, details.size());
		assertEquals(T, details.get(0).getTablename());
	}

	@Test
	void strategyFactoryBuildsTheNamedStrategies() {
		// The name DateHashStrategy yields a DateHashModStrategy, and an empty pattern value is
		// accepted.
		ShardingStrategy ss = ShardConfigStrategyFactory.create("DateHashStrategy", "index_pk=true\npattern=\nmod=4");
		assertTrue(ss instanceof DateHashModStrategy);
		assertTrue(((AbstractShardingStrategy) ss).isIndexPK());
		ss = ShardConfigStrategyFactory.create("ModHashStrategy", "mod=5\npk_field=fbillid");
		assertTrue(ss instanceof ModHashStrategy);
		assertFalse(((AbstractShardingStrategy) ss).isIndexPK());
		assertEquals("fbillid", ((AbstractShardingStrategy) ss).getPKField());
		// An unknown strategy name is rejected, while RangeValueStrategy is a known name the
		// factory does not support.
		assertThrows(IllegalArgumentException.class, () -> ShardConfigStrategyFactory.create("custom_strategy", "index_pk=true"));
		assertThrows(UnsupportedOperationException.class, () -> ShardConfigStrategyFactory.create("RangeValueStrategy", ""));
		// An unknown name gives an empty sample instead of an exception.
		assertEquals("index_pk=false\nmod=3", ShardConfigStrategyFactory.getSampleParameter("PKModStrategy"));
		assertEquals("", ShardConfigStrategyFactory.getSampleParameter("NoSuchStrategy"));
	}

	/** The node after the index move in the test's chain: it confirms the read/write switch on the nodes. */
	static class RWConfirmNode extends ShardingTaskServiceAbst implements ClusterTableRWConfirm {
		/**
		 * Static and volatile so the test thread can read the notifier after the chain has run
		 * this node.
		 */
		static volatile ZKWatichConfirmNotifier confirm;

		RWConfirmNode(ShardTaskEntity task, Configuration configuration) {
			// Registers the node as CLUSTERTBUNLOCK, which the chain test later finds stored as
			// the task's node clustertbunlock.
			super(task, configuration, ShardTaskNodeEnum.CLUSTERTBUNLOCK);
		}

		@Override
		public boolean doSharding() {
			// Asks the nodes to confirm the entity's read/write mark; when not every node
			// confirms, the task gets a warning status on the main progress.
			confirm = clusterTableRWConfirm(taskEntity.getEntitynumber(), configuration.getConfigEntity().getRwmark());
			if (!confirm.isConfirmAll()) {
				setTaskWarningstatus(taskEntity, confirm, mainProgress);
			}
			return false;
		}
	}

	/**
	 * Deletes before inserting, so each test starts from the same row: a moveindex task at node
	 * indexmove with status 1, fast index fname and last fast index fid.
	 */
	private static void task(long id) throws SQLException {
		sql("DELETE FROM t_cbs_shard_task WHERE fid = " + id, "INSERT INTO t_cbs_shard_task (fid, fentitynumber, ftasktype, ftasknode, ftaskstatus, ffastindex, flastfastindex) VALUES ("
				+ id + ", '" + ENTITY + "', 'moveindex', 'indexmove', '1', 'fname', 'fid')");
	}

	private static Object inContext(java.util.concurrent.Callable<Object> c) throws Exception {
		// Runs the callable in the context the xdb table manager needs on DBRoute.base and passes
		// its result back.
		return DB.__setupExtContextForUsingXdbTableManager(DBRoute.base, false, c);
	}

	@Test
	void fastIndexTaskChainMovesTheIndexSwitchesReadWriteAndCleansUp() throws Exception {
		TableName tn = TableName.of(T);
		// a paused task stops before the shards and is cleaned up
		task(3001);
		ShardTaskEntity paused = ShardTaskRepository.get().loadTask(3001);
		// The interrupt flag is set before sharding so the move stops before the shards are
		// copied. It is cleared right after because ShardTaskRuntime is shared and task 3002 must
		// run through.
		ShardTaskRuntime.get().setTaskInterruptedCurrentNode(true, T);
		inContext(() -> {
			new ShardingIndexMoveService(paused, new Configuration(paused)).sharding();
			return null;
		});
		ShardTaskRuntime.get().setTaskInterruptedCurrentNode(false, T);
		// The paused task is stored with status 6. Each of the three shards has a progress row at
		// 0, and the total counts the 3 x 3 = 9 shard rows.
		assertEquals("6", jdbcString("SELECT ftaskstatus FROM t_cbs_shard_task WHERE fid = 3001"));
		assertEquals(3, jdbcLong("SELECT count(1) FROM t_cbs_shard_progress WHERE ftaskid = 3001 AND fstatus = '0'"));
		assertEquals(9, jdbcLong("SELECT ftotalrecord FROM t_cbs_shard_task WHERE fid = 3001"));
		// Pausing leaves the three moving tables and the PK temp table behind;
		// dropMoveIndexProcessTable must remove all of them.
		String[] moving = (String[]) inContext(() -> XDBConfig.getTableManager().getMovingTable(T));
		assertEquals(3, moving.length);
		assertTrue(DB.exitsTable(DBRoute.base, tn.getPKTempTable()));
		ShardingTerminateServiceHelper.dropMoveIndexProcessTable(ShardTaskRepository.get().loadTask(3001));
		for (String mv : moving) {
			assertFalse(DB.exitsTable(DBRoute.base, mv));
		}
		assertFalse(DB.exitsTable(DBRoute.base, tn.getPKTempTable()));

		// the whole chain: index move, then the read/write switch confirmed by this node
		task(3002);
		ShardTaskEntity task = ShardTaskRepository.get().loadTask(3002);
		inContext(() -> {
			Configuration conf = new Configuration(task);
			ShardingIndexMoveService first = new ShardingIndexMoveService(task, conf);
			// The confirm node runs after the index move because it is set as the next node before
			// sharding starts.
			first.setNext(new RWConfirmNode(task, conf));
			first.sharding();
			return null;
		});
		// Status 2 and node clustertbunlock show the chain reached RWConfirmNode, and all nine
		// rows were moved.
		assertEquals("2", jdbcString("SELECT ftaskstatus FROM t_cbs_shard_task WHERE fid = 3002"));
		assertEquals("clustertbunlock", jdbcString("SELECT ftasknode FROM t_cbs_shard_task WHERE fid = 3002"));
		assertEquals(9, jdbcLong("SELECT fmovingrecord FROM t_cbs_shard_task WHERE fid = 3002"));
		// every key in the PK table, with its shard index and its fast index value
		assertEquals(9, jdbcLong("SELECT count(1) FROM \"" + tn.getPKTable() + "\""));
		// Key 5 sits in shard $2 because 5 mod 3 = 2, so its PK row carries index 2 and the fast
		// index value n5.
		assertEquals(2, jdbcLong("SELECT findex FROM \"" + tn.getPKTable() + "\" WHERE fpk = 5 AND fname = 'n5'"));
		assertFalse(DB.exitsTable(DBRoute.base, tn.getPKTempTable()));
		// After a full run, no moving table is left, and no PK temp table either.
		assertEquals(0, ((String[]) inContext(() -> XDBConfig.getTableManager().getMovingTable(T))).length);
		ShardConfigEntity config = ShardConfigRepository.get().loadConfig(ENTITY);
		// The config is stored with status 2, the moved field shows up in its parameters as
		// indices=fname, and the fast index row is set to 0.
		assertEquals("2", config.getConfigstatus().getKey());
		assertTrue(config.getStrategyparams().contains("indices=fname"));
		assertNotNull(RWConfirmNode.confirm);
		// In this single-process run the only node is this one, so every confirmation arrives.
		assertTrue(RWConfirmNode.confirm.isConfirmAll());
		assertEquals("0", jdbcString("SELECT fstatus FROM t_cbs_shard_fastindexcfg WHERE fid = 2001"));
		// The run writes at least one log row for the task.
		assertTrue(jdbcLong("SELECT count(1) FROM t_cbs_shard_log WHERE ftaskid = 3002") > 0);
	}

	@Test
	void aTaskGroupInterruptedWithRowsLeftIsNotReportedAsSucceeded() throws Exception {
		task(3003);
		ShardTaskEntity task = ShardTaskRepository.get().loadTask(3003);
		Configuration conf = (Configuration) inContext(() -> new Configuration(task));
		// The writer, passed first, interrupts the thread that runs doStart, which is the test
		// thread because doStart runs synchronously. The reader returns one row on every call, so
		// only the interrupt check at the loop's head ends the run, and that exit sets no new
		// state.
		Communication communication = new Communication();
		// the reader never ends; the pool thread is interrupted after the first batch
		TaskGroupExecutor.taskGroup(rows -> Thread.currentThread().interrupt(), () -> List.<Object[]>of(new Object[] { 1L }), conf,
				communication, "MOVE#" + T).doStart();
		// Thread.interrupted() both checks and clears the flag, so the interrupt does not leak
		// into later tests on this thread.
		assertTrue(Thread.interrupted());
		// Exactly one batch of one row is written before the loop sees the interrupt.
		assertEquals(1, communication.getWriteRecords());
		assertNotEquals(State.SUCCEEDED, communication.getState());
	}

	@Test
	void aChangedTaskIsToldToTheListenersOverZooKeeper() throws Exception {
		BlockingQueue<ShardChangeTaskInfo> received = new LinkedBlockingQueue<>();
		// The listener is registered before the change is fired, and received::add queues every
		// notice.
		ShardChangeTaskNotifier.registerChangeTaskListener(received::add);
		ShardChangeTaskNotifier.fireChangeTask("task-3002");
		// The notice travels through ZooKeeper, so the test waits up to 20 seconds; a null result
		// means nothing arrived.
		ShardChangeTaskInfo info = received.poll(20, TimeUnit.SECONDS);
		assertNotNull(info);
		assertEquals("task-3002", info.getRecordName());
		// The tenant and account come from the RequestContext opened in context().
		assertEquals("xt", info.getTenantId());
		assertEquals("xacc", info.getAccountId());
	}
}
