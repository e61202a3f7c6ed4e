/*
 * Runs three flows against PostgreSQL and a MongoDB server in this JVM. The first saves a sync
 * config, waits for the whole table to load, then retries one id. The second loads into full text
 * and runs the consistency checker. The third runs the upgrader. @BeforeAll sets properties once,
 * including dts_fent's table definition. @BeforeEach restarts the thread context and reruns table
 * setup. Loads run asynchronously, so results are polled for up to 40 seconds.
 */
package kd.bos.dts.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.DtsTestEnv;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.retry.Retry;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.dts.service.upgrade.Upgrader;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.nosql.ResultSet;
import kd.bos.nosql.StorageFactory;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.stubs.es.EsTestServer;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * A saved sync config is loaded whole into the destination (MongoDB in this JVM) by the
 * monitor's compare pass (DtsConfigMonitor.queryAndSend, run by saving) and the init-config
 * consumer; a retry writes the source rows of the ids again; the upgrade path runs its tasks once
 * and then reports itself finished.
 */
class FullLoadRetryUpgradeTest {

	private static MongoServer mongo;

	@BeforeAll
	static void start() throws Exception {
		DtsTestEnv.servers();
		// Turns off the split queues that AsyncInitializeImportTest describes as the default.
		System.setProperty("dts.queue.split.enable", "false");
		// Declares entity dts_fent on t_dts_fent, route basedata, with fid Long and fname String,
		// matching the table entity() creates.
		System.setProperty("orm.entity.dts_fent", "t_dts_fent;basedata;fid:Long;fname:String");
		mongo = new MongoServer(new MemoryBackend());
		InetSocketAddress address = mongo.bind();
		System.setProperty("nosql.mongodb.url", "mongodb://" + address.getHostString() + ":" + address.getPort() + "/dts");
	}

	@AfterAll
	static void stop() {
		mongo.shutdownNow();
	}

	@BeforeEach
	void context() throws Exception {
		// Ends the lifecycle left by the previous test before context() starts a new one.
		ThreadLifeCycleManager.end();
		DtsTestEnv.context();
		DtsTestEnv.tables();
	}

	/** The entity's table with rows 1 'one' and 2 'two', and no sync config of it. */
	private static void entity() {
		// Clears config rows from an earlier run so only this test's config exists.
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE fentitynumber = 'dts_fent'");
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_syncconfigsnapshot WHERE fentitynumber = 'dts_fent'");
		// Dropped and recreated so each test starts from exactly rows 1 and 2.
		if (DB.exitsTable(DBRoute.basedata, "t_dts_fent")) {
			DB.execute(DBRoute.basedata, "DROP TABLE t_dts_fent");
		}
		DB.execute(DBRoute.basedata, "CREATE TABLE t_dts_fent (fid BIGINT NOT NULL, fname NVARCHAR(50), PRIMARY KEY (fid))");
		DB.execute(DBRoute.basedata, "INSERT INTO t_dts_fent (fid, fname) VALUES (1, 'one')");
		DB.execute(DBRoute.basedata, "INSERT INTO t_dts_fent (fid, fname) VALUES (2, 'two')");
		DtsMQueueDefManager.initStaitcDtsQueueDefs();
	}

	@Test
	void aSavedConfigIsLoadedWholeAndRetriedIdsAreWrittenAgain() throws Exception {
		entity();
		// Saving the config is what starts the load; nothing else here pushes rows, so awaitRows
		// waits for it.
		DtsConfigOperatorFactory.getDefault().saveDtsConfig(new DtsConfigOperatorInfo("dts_fent", DtsDestTypeEnum.MONGODB, "r1",
				"quicksearch", " ", new String[] { "fid", "fname" }, "1", "fid"));
		awaitRows("{1=one, 2=two}");

		// The retry below must read this new value from the source and write it again.
		DB.execute(DBRoute.basedata, "UPDATE t_dts_fent SET fname = 'deux' WHERE fid = 2");
		// The rule matches the saved config: MongoDB, r1, blank mapping rule, quicksearch.
		DestinationTransRule rule = new DestinationTransRule();
		rule.setType(DestinationType.MONGODB);
		rule.setRegion("r1");
		rule.setMappingrule(" ");
		rule.setBusinessType("quicksearch");
		// Only id 2 is retried, so row 1 keeps "one".
		Retry.get().retry(rule, "dts_fent", Collections.singletonList(2L));
		awaitRows("{1=one, 2=deux}");
		// Reached only when the assertions pass; the next entity() clears these rows anyway.
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE fentitynumber = 'dts_fent'");
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_syncconfigsnapshot WHERE fentitynumber = 'dts_fent'");
	}

	/**
	 * The full load into Elasticsearch (the stand-in server) with a rule whose timing-sequence column holds
	 * the shipped default ' ': the full-text index gets the fields that the entity's metadata gives,
	 * and the consistency check (the checker registered for the destination type) finds it whole.
	 */
	@Test
	void aFullTextConfigIsLoadedWholeAndFoundConsistent() throws Exception {
		// A separate server for region fl, published as dts.es.fl.url.
		EsTestServer es = EsTestServer.start();
		System.setProperty("dts.es.fl.url", es.getUrl());
		try {
			entity();
			DtsConfigOperatorFactory.getDefault().saveDtsConfig(new DtsConfigOperatorInfo("dts_fent", DtsDestTypeEnum.FULLTEXT,
					"fl", "quicksearch", " ", new String[] { "fid", "fname" }, "1", " "));
			// The index is named from region fl's prefix plus _data, and document ids join entity
			// number and key, as in dts_fent1.
			String index = CommonUtil.getIndexNamePrefix("fl") + "_data";
			String docs = "";
			// Polls every 200 ms for up to 40 s until "two" appears in the documents.
			for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(40); !docs.contains("two") && System.nanoTime() < end;) {
				Thread.sleep(200);
				docs = ESAccess.get("fl").query(index, null, new String[] { "pkid", "fname_text" }, null, 0, 10).stream()
						.map(TreeMap::new).collect(Collectors.toList()).toString();
			}
			// Only pkid and fname_text were requested; _id comes with each hit.
			assertEquals("[{_id=dts_fent1, fname_text=one, pkid=1}, {_id=dts_fent2, fname_text=two, pkid=2}]", docs);

			DestinationTransRule rule = new DestinationTransRule();
			rule.setType(DestinationType.FULLTEXT);
			rule.setRegion("fl");
			rule.setMappingrule(" ");
			// The config is looked up by entity and rule, which must match region fl and the blank
			// rule saved above.
			assertEquals("1", Checker.check(DestinationRuleConfig.get("dts_fent", rule)).get("status"));
		} finally {
			DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE fentitynumber = 'dts_fent'");
			DB.execute(DBRoute.basedata, "DELETE FROM t_dts_syncconfigsnapshot WHERE fentitynumber = 'dts_fent'");
			es.stop();
		}
	}

	@Test
	void theUpgradeRunsItsTasksOnceAndIsThenFinished() throws Exception {
		DtsTestEnv.pgProcedures();
		// Dropping the record table makes hasFinish() start out false, so upgrade() runs from the
		// beginning.
		if (DB.exitsTable(DBRoute.basedata, "t_dts_upgrade")) {
			DB.execute(DBRoute.basedata, "DROP TABLE t_dts_upgrade");
		}
		assertFalse(Upgrader.hasFinish());
		Upgrader.upgrade();
		assertTrue(Upgrader.hasFinish());
		// After one upgrade() the table must hold five rows.
		assertEquals(5, (int) DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM t_dts_upgrade", rs -> {
			rs.next();
			return rs.getInt(1);
		}));
	}

	/**
	 * Asserts on the last read, so a timeout fails showing the actual rows.
	 */
	private static void awaitRows(String expected) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(40);
		String rows = read();
		while (!expected.equals(rows) && System.nanoTime() < end) {
			Thread.sleep(200);
			rows = read();
		}
		assertEquals(expected, rows);
	}

	private static String read() {
		Map<Object, Object> result = new TreeMap<>();
		// Ids are queried as strings; TreeMap orders the returned keys by their own type.
		ResultSet rs = StorageFactory.getIndexableSotrage().query("select fname from t_dts_fent where _id in ('1','2')");
		while (rs.next()) {
			result.put(rs.getValue("_id"), rs.getValue("fname"));
		}
		return result.toString();
	}
}
