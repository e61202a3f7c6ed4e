/*
 * Checks that SQL writes on a table with a sync rule turn into sync messages on the DTS data
 * queue. The class setup first saves a rule for entity dts_kent (fields fid and fname) and reloads
 * the rule cache. It then puts Capture in place as the only consumer of the data queue, starts
 * DtsInitService to install the hook, and recreates the table. Every message the hook sends ends
 * up in the static RECEIVED queue. Tests poll it with a timeout because delivery is asynchronous,
 * and read each message as a map with an optype and a datasyncvalue.
 */
package kd.bos.dts.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsTestEnv;
import kd.bos.dts.service.DtsInitService;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

/**
 * Once DtsInitService has hooked the KSQL change handler into 029's statements and 015's DB,
 * a plain INSERT, and DB's writes by parameter, on a table with a sync rule become sync messages on
 * the data queue.
 */
class KsqlChangeCaptureTest {

	/**
	 * Capture is registered by class name, so the queue side creates its instance. A static queue
	 * is how that instance hands messages back to the tests.
	 */
	static final BlockingQueue<Map<String, Object>> RECEIVED = new LinkedBlockingQueue<>();

	/** Takes the place of the data consumer on the fake queue. */
	public static class Capture implements MessageConsumer {
		@Override
		@SuppressWarnings("unchecked")
		public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
			// The unchecked cast holds only because every message on this queue is a map.
			RECEIVED.add((Map<String, Object>) message);
		}
	}

	@BeforeAll
	static void syncRuleAndHook() throws Exception {
		DtsTestEnv.servers();
		System.setProperty("dts.queue.split.enable", "false");
		// Declares the entity dts_kent as table t_dts_kent on the basedata route, followed by
		// field:type pairs. The sync rule below refers to it by that entity number.
		System.setProperty("orm.entity.dts_kent", "t_dts_kent;basedata;fid:Long;fname:String");
		DtsTestEnv.context();
		DtsTestEnv.tables();
		// Deletes the rule before inserting it, so reruns do not pile up duplicate rules for the
		// entity.
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE fentitynumber = 'dts_kent'");
		DB.execute(DBRoute.basedata, "INSERT INTO t_dts_datasyncconfig (fid, fstatus, fenable, fentitynumber, fdestinationtype,"
				+ " fentityfields, fregion, fmappingrule, fbusinesstype) VALUES (?, 'working', '1', 'dts_kent', 'mongodb', 'fid,fname', 'r1', ' ', 'quicksearch')",
				new Object[] { DB.genGlobalLongId() });
		// The rule row was written straight into the table, so the cache is reloaded for the hook
		// to see it.
		DataSyncConfigCache.get().initConfig();

		QueueDef def = new QueueDef();
		def.setName("kd.bos.service.dts.sync_data_queue");
		ConsumerDef consumer = new ConsumerDef();
		consumer.setClassName(Capture.class.getName());
		def.setConsumers(Collections.singletonList(consumer));
		QueueManager.add("dts", def);
		// Starts DtsInitService, which installs the hook, after the queue and consumer are
		// registered, so the first captured write already has somewhere to go.
		new DtsInitService().start();
		DtsTestEnv.dtsOn();

		// DDL through DB reaches the hook too, but sends nothing
		if (DB.exitsTable(DBRoute.basedata, "t_dts_kent")) {
			DB.execute(DBRoute.basedata, "DROP TABLE t_dts_kent");
		}
		DB.execute(DBRoute.basedata, "CREATE TABLE t_dts_kent (fid BIGINT NOT NULL, fname NVARCHAR(50), PRIMARY KEY (fid))");
	}

	@AfterAll
	static void dropRule() {
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE fentitynumber = 'dts_kent'");
	}

	@Test
	void anInsertRunThroughKsqlIsSentAsASyncValue() throws Exception {
		String url = DtsTestEnv.setting("KSQL_PG_URL");
		// Opens a raw JDBC connection through the ksql driver URL instead of going through DB.
		// This shows that plain statements on that driver are captured too.
		try (Connection con = DriverManager.getConnection("jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:" + url,
				DtsTestEnv.setting("KSQL_PG_USER"), DtsTestEnv.setting("KSQL_PG_PASSWORD"));
				Statement stmt = con.createStatement()) {
			stmt.executeUpdate("INSERT INTO t_dts_kent (fid, fname) VALUES (7, 'seven')");
		}

		Map<String, Object> msg = RECEIVED.poll(20, TimeUnit.SECONDS);
		assertNotNull(msg);
		assertEquals("insert", msg.get("optype"));
		DataSqlInsertSyncValue value = assertInstanceOf(DataSqlInsertSyncValue.class, msg.get("datasyncvalue"));
		assertEquals("dts_kent", value.getEntityNumber());
		assertEquals(Arrays.asList("fid", "fname"), value.getClomns());
		// A literal 7 in the SQL arrives as an Integer, while values bound as parameters in the
		// tests below arrive as the Long they were given.
		assertEquals(Arrays.asList(7, "seven"), value.getValues());
		assertEquals("INSERT INTO t_dts_kent (fid, fname) VALUES (7, 'seven')", value.getSourceSql());
	}

	/**
	 * DB runs its writes as prepared statements: each reaches the hook once with its parameters; the
	 * UPDATE and DELETE, inside the caller's transaction, find their rows by those parameters.
	 */
	@Test
	void dbWritesByParameterAreSentWithTheirParameters() throws Exception {
		DB.executeBatch(DBRoute.basedata, "insert into t_dts_kent (fid, fname) values (?, ?)",
				Arrays.asList(new Object[] { 8L, "eight" }, new Object[] { 9L, "nine" }));
		try (TXHandle h = TX.required()) {
			DB.update(DBRoute.basedata, "update t_dts_kent set fname = ? where fid = ?", new Object[] { "acht", 8L });
			DB.update(DBRoute.basedata, "delete from t_dts_kent where fid = ?", new Object[] { 8L });
		}

		Map<Object, Object> msgs = new HashMap<>();
		Set<Object> inserted = new HashSet<>();
		// Four messages are expected: two inserts from the batch, one update and one delete. msgs
		// is keyed by optype, so the second insert overwrites the first, which is why inserted
		// collects both separately.
		for (int i = 0; i < 4; i++) {
			Map<String, Object> msg = RECEIVED.poll(20, TimeUnit.SECONDS);
			assertNotNull(msg);
			if (msg.get("datasyncvalue") instanceof DataSqlInsertSyncValue) {
				inserted.add(((DataSqlInsertSyncValue) msg.get("datasyncvalue")).getValues());
			}
			msgs.put(msg.get("optype"), msg.get("datasyncvalue"));
		}
		// No fifth message arrives, showing each parameter row and each statement is sent exactly
		// once.
		assertNull(RECEIVED.poll(2, TimeUnit.SECONDS));
		// the batch: once per parameter row
		assertEquals(new HashSet<>(Arrays.asList(Arrays.asList(8L, "eight"), Arrays.asList(9L, "nine"))), inserted);
		DataSqlUpdateSyncValue update = (DataSqlUpdateSyncValue) msgs.get("update");
		assertEquals("acht", update.getSetPairs().get(0).getValue());
		// The update's WHERE parameter resolves to id 8 inside the same transaction, before the
		// delete removes that row.
		assertEquals(Arrays.asList(8L), update.getIds());
		assertEquals(Arrays.asList(8L), ((DataSqlDeleteSyncValue) msgs.get("delete")).getIds());
	}

	@Test
	void aDeleteWithoutWhereIsSentWithTheIdsOfAllRows() throws Exception {
		DB.update(DBRoute.basedata, "insert into t_dts_kent (fid, fname) values (?, ?)", new Object[] { 10L, "ten" });
		try (TXHandle h = TX.required()) {
			// A DELETE with no WHERE still names its rows. The message lists every id in the
			// table, whatever earlier tests left there, and its where is null.
			DB.update(DBRoute.basedata, "delete from t_dts_kent", new Object[0]);
		}

		// The insert of row 10 comes first, and its message is checked only for its type.
		assertInstanceOf(DataSqlInsertSyncValue.class, RECEIVED.poll(20, TimeUnit.SECONDS).get("datasyncvalue"));
		Map<String, Object> msg = RECEIVED.poll(20, TimeUnit.SECONDS);
		assertNotNull(msg);
		DataSqlDeleteSyncValue delete = assertInstanceOf(DataSqlDeleteSyncValue.class, msg.get("datasyncvalue"));
		assertTrue(delete.getIds().contains(10L));
		assertNull(delete.getWhere());
	}

	/** An expression holding two placeholders uses up both, so the next column gets its own parameter. */
	@Test
	void anInsertValueWithSeveralPlaceholdersKeepsTheLaterColumnsInStep() throws Exception {
		// The expression ? + ? uses up parameters 30 and 1, so fname is bound to the third,
		// "thirty-one", not to 1.
		DB.update(DBRoute.basedata, "insert into t_dts_kent (fid, fname) values (? + ?, ?)", new Object[] { 30L, 1L, "thirty-one" });

		Map<String, Object> msg = RECEIVED.poll(20, TimeUnit.SECONDS);
		assertNotNull(msg);
		DataSqlInsertSyncValue insert = assertInstanceOf(DataSqlInsertSyncValue.class, msg.get("datasyncvalue"));
		assertEquals("thirty-one", insert.getValues().get(1));
	}

	/**
	 * The existence check takes the condition's parameter, and the branch replayed takes the rest
	 * (PostgreSQL runs no IF by parameter, so the statement goes to the handler as the hook hands it on).
	 */
	@Test
	void anIfNotExistsByParameterReplaysItsBranchWithItsOwnParameters() throws Exception {
		// Calls the handler directly with the statement and its parameters. The existence check
		// takes the first 12, and the replayed insert takes 12 and "twelve".
		DtsSqlHandler.handle("if not exists (select 1 from t_dts_kent where fid = ?) insert into t_dts_kent (fid, fname) values (?, ?)",
				12L, 12L, "twelve");

		Map<String, Object> msg = RECEIVED.poll(20, TimeUnit.SECONDS);
		assertNotNull(msg);
		DataSqlInsertSyncValue insert = assertInstanceOf(DataSqlInsertSyncValue.class, msg.get("datasyncvalue"));
		assertEquals(Arrays.asList(12L, "twelve"), insert.getValues());
	}
}
