/*
 * Sends RowInfo lists through OutputFactory and InitializeFactory into MongoDB and Elasticsearch,
 * then reads them back through ESAccess or the indexable storage. @BeforeAll starts both servers,
 * publishes their addresses as system properties and sets account acc1 on the request context.
 * @AfterAll stops the servers and clears the properties. Each result is compared as a TreeMap
 * string, so the key order is fixed.
 */
package kd.bos.dts.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import kd.bos.context.RequestContext;
import kd.bos.dts.OutputFactory;
import kd.bos.dts.OutputIUD;
import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.fulltext.EsMapperFactory;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.impl.fulltext.mapping.EsConfigMonitor;
import kd.bos.dts.impl.hbase.HbaseOutput;
import kd.bos.dts.init.InitializeFactory;
import kd.bos.dts.init.AbstractInitialize;
import kd.bos.fulltext.MatchProperty;
import kd.bos.nosql.IndexableTableStorage;
import kd.bos.nosql.ResultSet;
import kd.bos.nosql.Row;
import kd.bos.nosql.StorageFactory;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;
import kd.bos.stubs.es.EsTestServer;

/**
 * Rows reach Elasticsearch (the stand-in server) and MongoDB (mongo-java-server in this JVM)
 * through the output and initializer factories, and read back.
 */
class SyncToDestinationsTest {

	private static MongoServer mongo;
	private static EsTestServer es;

	@BeforeAll
	static void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		// bind() takes a free local port, and the URL is built from the bound address.
		InetSocketAddress address = mongo.bind();
		System.setProperty("nosql.mongodb.url", "mongodb://" + address.getHostString() + ":" + address.getPort() + "/dts");
		es = EsTestServer.start();
		System.setProperty("dts.es.url", es.getUrl());
		// Sets acc1 on this thread's context before any output or storage is created.
		RequestContext.create().setAccountId("acc1");
	}

	@AfterAll
	static void stop() {
		mongo.shutdownNow();
		es.stop();
		System.clearProperty("nosql.mongodb.url");
		System.clearProperty("dts.es.url");
	}

	/**
	 * Every rule uses region r1; only the type and the mapping rule vary, with "testmap" in the
	 * Elasticsearch test and a blank string elsewhere.
	 */
	private static DestinationTransRule rule(DestinationType type, String mappingRule) {
		DestinationTransRule rule = new DestinationTransRule();
		rule.setType(type);
		rule.setRegion("r1");
		rule.setMappingrule(mappingRule);
		return rule;
	}

	/**
	 * keyAndName alternates key and name: (1L, "one", 2L, "two") gives two rows with key and fid 1
	 * and 2. An odd count throws ArrayIndexOutOfBoundsException at i + 1.
	 */
	private static List<RowInfo> rows(OperationType type, String table, Object... keyAndName) {
		List<RowInfo> rows = new ArrayList<>();
		for (int i = 0; i < keyAndName.length; i += 2) {
			RowInfo r = new RowInfo();
			r.setType(type.getName());
			r.setTable(table);
			r.setEntityNumber("bd_x");
			r.setKey(keyAndName[i]);
			r.getData().put("fid", keyAndName[i]);
			r.getData().put("fname", keyAndName[i + 1]);
			rows.add(r);
		}
		return rows;
	}

	@Test
	void elasticsearchOutputIndexesUpdatesAndDeletes() {
		OutputIUD out = OutputFactory.getOutputterIUD(rule(DestinationType.FULLTEXT, "testmap"));
		out.insertTrans(rows(OperationType.INSERT, "t_a", 1L, "one", 2L, "two"));
		out.updateTrans(rows(OperationType.UPDATE, "t_a", 1L, "uno"));
		out.deleteTrans(rows(OperationType.DELETE, "t_a", 2L, null));

		Map<String, String> names = new TreeMap<>();
		// Index test_t_a and type _doc are what TableMapping's getIndexName("t_a") and
		// getESDataType() return.
		ESAccess.get("r1").query("test_t_a", "_doc", new String[] { "fname" }, null, 0, 10)
				.forEach(hit -> names.put(hit.get("_id"), hit.get("fname")));
		// Row 1 was updated to uno and row 2 deleted, so only one hit remains.
		assertEquals("{1=uno}", names.toString());
	}

	@Test
	void mongoOutputAndInitializerStoreUpdateAndDelete() {
		// One rule with a blank mapping rule drives both the outputter and the initializer.
		DestinationTransRule rule = rule(DestinationType.MONGODB, " ");
		OutputIUD out = OutputFactory.getOutputterIUD(rule);
		out.insertTrans(rows(OperationType.INSERT, "t_b", 1L, "one", 2L, "two"));
		// The cast gives access to doTransmitData, so row 3 enters through the initializer instead
		// of the outputter.
		AbstractInitialize init = (AbstractInitialize) InitializeFactory.getInitializer(rule);
		init.doTransmitData(rows(OperationType.INSERT, "t_b", 3L, "three"));
		out.updateTrans(rows(OperationType.UPDATE, "t_b", 1L, "uno"));
		out.deleteTrans(rows(OperationType.DELETE, "t_b", 2L, null));

		// Row 1 is updated, row 2 deleted and row 3 comes from the initializer; ids are queried as
		// strings.
		assertEquals("{1=uno, 3=three}", read("select fname from t_b where _id in ('1','2','3')"));
		// For HBASE only the factory's choice of class is checked; nothing is written.
		assertTrue(OutputFactory.getOutputter(rule(DestinationType.HBASE, " ")) instanceof HbaseOutput);
	}

	/**
	 * Conditions reach MongoDB with SQL's meaning: AND before OR, NOT IN, IS NULL, LIKE.
	 */
	@Test
	void mongoConditionsKeepSqlMeaning() {
		// These rows go straight into storage, with no rule or outputter.
		IndexableTableStorage storage = StorageFactory.getIndexableSotrage();
		List<Row> rows = new ArrayList<>();
		// Row 3's null fname is needed for the IS NULL and IS NOT NULL cases.
		for (Object[] v : new Object[][] { { "1", 10, "ab" }, { "2", 20, "b" }, { "3", 30, null }, { "4", 40, "ac" } }) {
			rows.add(new Row().add("_id", v[0]).add("fqty", v[1]).add("fname", v[2]));
		}
		storage.add("t_c", rows.iterator());

		// AND binds first: fqty > 10 and fname not null holds for row 2 (20, b) and row 4 (40, ac)
		// but not row 3 (null name). FQTY = 40 adds row 4 again, and the upper-case name still
		// matches field fqty.
		assertEquals("{2=b, 4=ac}", read("select fname from t_c where FQTY = 40 or fqty > 10 and fname is not null"));
		// No row has fid, so "fid is null" holds for every row; the bracket keeps row 1 (fqty 10)
		// and row 4 ("ac" matches "a%").
		assertEquals("{1=ab, 4=ac}", read("select fname from t_c where (fqty <= 10 or fname like 'a%') and fid is null"));
		// Rows 3 and 4 fall outside (10, 20); row 4 is kept by not (fname = 'ac'), so only row 3
		// is deleted.
		storage.delete("t_c", "fqty not in (10, 20) and not (fname = 'ac')");
		assertEquals("{1=ab, 2=b, 4=ac}", read("select fname from t_c where fqty >= 0"));
	}

	/**
	 * The full-text mapper (blank mapping rule) stores each field under the property name and type
	 * that its metadata in the monitor index gives, with a pinyin copy where asked.
	 */
	@Test
	void fullTextMapperFollowsItsMonitorMetadata() {
		// Region r2 keeps this index apart from the r1 indexes used by the other tests.
		Mapper mapper = EsMapperFactory.getMapper(" ", "r2");
		// The second property differs only by "py" and produces the name_py_text field seen in the
		// hit.
		mapper.initCreateEntityMeta("bd_x", Arrays.asList(new MatchProperty("name", "t_x", "fname", null, "text"),
				new MatchProperty("name", "t_x", "fname", "py", "text")));
		NotifyCache.get().remove(NotifyCache.FULLTEXT_METACONFIG_NEEDREFRESH);
		// The result is ignored; the call runs after the refresh key is removed and before the
		// index is named.
		EsConfigMonitor.get("r2").containsTable("t_x");

		String index = mapper.getIndexName("t_x");
		// One row, key 7, is applied with the mapper's type and the mapper itself as converter.
		ESAccess.get("r2").applyRows(index, rows(OperationType.INSERT, "t_x", 7L, "张三"), mapper.getESDataType(), mapper);

		List<Map<String, String>> hits = ESAccess.get("r2").query(index, null, null, null, 0, 10);
		// _id joins entity number and key (bd_x + 7), and pkid holds the key alone; TreeMap sorts
		// each hit's fields for a stable string.
		assertEquals("[{_id=bd_x7, entityname=bd_x, name_py_text=zhangsan zs, name_text=张三, pkid=7}]",
				hits.stream().map(TreeMap::new).collect(Collectors.toList()).toString());
	}

	/**
	 * Maps _id to fname, sorted by TreeMap; rows that are missing simply do not appear.
	 */
	private static String read(String sql) {
		Map<Object, Object> result = new TreeMap<>();
		ResultSet rs = StorageFactory.getIndexableSotrage().query(sql);
		while (rs.next()) {
			result.put(rs.getValue("_id"), rs.getValue("fname"));
		}
		return result.toString();
	}
}
