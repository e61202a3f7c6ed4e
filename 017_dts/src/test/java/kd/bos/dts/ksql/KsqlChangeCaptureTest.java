package kd.bos.dts.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.DtsTestEnv;
import kd.bos.dts.service.DtsInitService;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

/**
 * Job 2: once DtsInitService has hooked the KSQL change handler into 029's statements, a plain
 * INSERT on a table with a sync rule becomes a sync message on the data queue.
 */
class KsqlChangeCaptureTest {

	static final BlockingQueue<Map<String, Object>> RECEIVED = new LinkedBlockingQueue<>();

	/** Takes the place of the data consumer on the fake queue. */
	public static class Capture implements MessageConsumer {
		@Override
		@SuppressWarnings("unchecked")
		public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
			RECEIVED.add((Map<String, Object>) message);
		}
	}

	@Test
	void anInsertRunThroughKsqlIsSentAsASyncValue() throws Exception {
		DtsTestEnv.servers();
		System.setProperty("dts.queue.split.enable", "false");
		System.setProperty("orm.entity.dts_kent", "t_dts_kent;basedata;fid:Long;fname:String");
		DtsTestEnv.context();
		DtsTestEnv.tables();
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE fentitynumber = 'dts_kent'");
		DB.execute(DBRoute.basedata, "INSERT INTO t_dts_datasyncconfig (fid, fstatus, fenable, fentitynumber, fdestinationtype,"
				+ " fentityfields, fregion, fmappingrule, fbusinesstype) VALUES (?, 'working', '1', 'dts_kent', 'mongodb', 'fid,fname', 'r1', ' ', 'quicksearch')",
				new Object[] { DB.genGlobalLongId() });
		DataSyncConfigCache.get().initConfig();

		QueueDef def = new QueueDef();
		def.setName("kd.bos.service.dts.sync_data_queue");
		ConsumerDef consumer = new ConsumerDef();
		consumer.setClassName(Capture.class.getName());
		def.setConsumers(Collections.singletonList(consumer));
		QueueManager.add("dts", def);
		new DtsInitService().start();
		DtsTestEnv.dtsOn();

		// DDL through DB (prepared statements) is not captured; a plain statement's DDL would be
		if (DB.exitsTable(DBRoute.basedata, "t_dts_kent")) {
			DB.execute(DBRoute.basedata, "DROP TABLE t_dts_kent");
		}
		DB.execute(DBRoute.basedata, "CREATE TABLE t_dts_kent (fid BIGINT NOT NULL, fname NVARCHAR(50), PRIMARY KEY (fid))");
		String url = DtsTestEnv.setting("KSQL_PG_URL");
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
		assertEquals(Arrays.asList(7, "seven"), value.getValues());
		assertEquals("INSERT INTO t_dts_kent (fid, fname) VALUES (7, 'seven')", value.getSourceSql());
		DB.execute(DBRoute.basedata, "DELETE FROM t_dts_datasyncconfig WHERE fentitynumber = 'dts_kent'");
	}
}
