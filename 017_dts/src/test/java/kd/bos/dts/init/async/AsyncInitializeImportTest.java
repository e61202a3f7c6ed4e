/*
 * An async import batch goes end to end. QueryGenRow collects two rows from an Algo DataSet.
 * AsyncInitializeImport sends them under an entity split key, and the batch latch records how many
 * rows were produced. The test then polls MongoDB until both rows arrive. servers() must set the
 * properties before context() and tables(), and the account's queues must be defined before the
 * send. The Mongo server belongs to this test and is shut down in finally.
 */
package kd.bos.dts.init.async;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dts.DtsTestEnv;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.init.QueryGenRow;
import kd.bos.dts.latch.BatchLatchFactory;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.nosql.ResultSet;
import kd.bos.nosql.StorageFactory;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

/**
 * With split queues (the default) an async-import batch goes to the account's async queue,
 * whose registered consumer writes the rows to the destination (MongoDB, in this JVM).
 */
class AsyncInitializeImportTest {

	@Test
	void anAsyncBatchIsConsumedFromTheSplitQueueIntoTheDestination() throws Exception {
		DtsTestEnv.servers();
		MongoServer mongo = new MongoServer(new MemoryBackend());
		InetSocketAddress address = mongo.bind();
		System.setProperty("nosql.mongodb.url", "mongodb://" + address.getHostString() + ":" + address.getPort() + "/dts");
		try {
			DtsTestEnv.context();
			DtsTestEnv.tables();
			// Queue definitions for the suffix "-dtsacc" must exist before the batch is sent.
			DtsMQueueDefManager.initDtsQueueDefs("-" + DtsTestEnv.ACCOUNT);

			DestinationTransRule rule = new DestinationTransRule();
			rule.setType(DestinationType.MONGODB);
			rule.setRegion("r1");
			rule.setMappingrule(" ");
			rule.setBusinessType("quicksearch");
			Map<String, String> fields = new HashMap<>();
			fields.put("fid", "fid");
			fields.put("fname", "fname");
			QueryGenRow gen = new QueryGenRow("dts_aent", "t_dts_aent", "fid", fields, null);
			RowMeta meta = new RowMeta(new String[] { "fid", "fname" }, new DataType[] { DataType.LongType, DataType.StringType });
			try (DataSet ds = Algo.create("dts_aent").createDataSet(Arrays.asList(new Object[] { 1L, "one" }, new Object[] { 2L, "two" }), meta)) {
				// gen collects each row's fid and fname; try-with-resources closes the DataSet
				// afterwards.
				ds.forEach(r -> gen.gen(r, new String[] { "fid", "fname" }));
			}

			// Joins entity, destination type, region and mapping rule into one key; the same key
			// names the latch and goes with the send.
			String entityKey = DtsUtils.getEntitySplitKey("dts_aent", "mongodb", "r1", " ");
			// Clearing first drops counts left under this key by earlier runs.
			BatchLatchFactory.get(entityKey).clear();
			AsyncInitializeImport.get().send("batch1", Collections.singletonList(gen), rule, entityKey, 2);
			// Records that batch1 produced 2 rows, the same count passed to send.
			BatchLatchFactory.get(entityKey).countProduce("batch1", 2);

			// Polls every 200 ms for up to 30 s, then asserts on the last read.
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
			String rows = read();
			while (!"{1=one, 2=two}".equals(rows) && System.nanoTime() < end) {
				Thread.sleep(200);
				rows = read();
			}
			assertEquals("{1=one, 2=two}", rows);
		} finally {
			mongo.shutdownNow();
		}
	}

	private static String read() {
		Map<Object, Object> result = new TreeMap<>();
		ResultSet rs = StorageFactory.getIndexableSotrage().query("select fname from t_dts_aent where _id in ('1','2')");
		while (rs.next()) {
			result.put(rs.getValue("_id"), rs.getValue("fname"));
		}
		return result.toString();
	}
}
