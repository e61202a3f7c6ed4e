/*
 * Seeds fixed-id rows into the DTX tables on the sys route's PostgreSQL. It first deletes the same
 * id ranges, so the class can run again on the same database. The tests then call the report
 * routes over RANGE and check counts and rows that can be traced back to these seeds. Six
 * transactions are seeded, five of them inside RANGE.
 */
package kd.bos.eye.api.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.EyeTestSupport;

/**
 * DTX reports: transactions of account a1 (tenant t1, route sys on the PostgreSQL of
 * KSQL_PG_*) in 028's tables, read back through the report routes as the console serves them.
 */
class DtxReportTest {

	/**
	 * The range covers the seeded day 2001-02-03; transaction 902116 of 2001-03-01 lies outside
	 * it.
	 */
	private static final String[] RANGE = {"2001-02-03", "2001-02-04"};

	@BeforeAll
	static void start() throws Exception {
		EyeTestSupport.useSysRoute();
		if (System.getProperty("monitor.es.url") == null) {
			System.setProperty("monitor.es.url", "http://127.0.0.1:9"); // TEMP until EyeTestSupport sets it
		}
		EyeTestSupport.start();
		// 028's schema (KSQL), on route sys as the coordinator creates it
		EyeTestSupport.createDtxTables();
		try (Connection con = EyeTestSupport.pg(); Statement st = con.createStatement()) {
			// Every table is cleared over the fid range 902100–902159 that the seeds use, whatever
			// a previous run left.
			st.execute("delete from t_cbs_dtx_tx_scenes where fid in (902101, 902102)");
			st.execute("delete from t_cbs_dtx_transaction where fid between 902100 and 902159");
			st.execute("delete from t_cbs_dtx_retry_stat where fid between 902100 and 902159");
			st.execute("delete from t_cbs_dtx_business where fid between 902100 and 902159");
			st.execute("delete from t_cbs_dtx_branch where fid between 902100 and 902159");
			st.execute("delete from t_cbs_dtx_logs where fid between 902100 and 902159");
			st.execute("insert into t_cbs_dtx_tx_scenes (fid, fcode, fname) values (902101, 'dtxtest-a', 'Scene A'), (902102, 'dtxtest-b', 'Scene B')");
			// status 4 committed, 5 rolled back, 7 commit failed; retry 3 = task (auto), 2 = manual
			try (PreparedStatement ps = con.prepareStatement("insert into t_cbs_dtx_transaction (fid, fxid, fstatus, fscenes_tx_id,"
					+ " ftenant_id, faccount_id, fcreate_time) values (?, ?, ?, ?, 't1', 1, ?::timestamp)")) {
				// Each row is {fid, status, scene, create time}. Scene A has 902111 (4), 902112
				// (5) and 902113 (7); scene B has 902114 (4) and 902115 (5); 902116 is outside the
				// range.
				Object[][] rows = {{902111, 4, 902101, "2001-02-03 10:00:00"}, {902112, 5, 902101, "2001-02-03 11:00:00"},
						{902113, 7, 902101, "2001-02-03 12:00:00"}, {902114, 4, 902102, "2001-02-03 13:00:00"},
						{902115, 5, 902102, "2001-02-03 14:00:00"}, {902116, 4, 902102, "2001-03-01 10:00:00"}};
				for (Object[] row : rows) {
					ps.setLong(1, (Integer) row[0]);
					// The xid is "9021000" followed by the fid; for example, 902113 gives
					// "9021000902113", which the other tables refer to.
					ps.setString(2, "9021000" + row[0]);
					ps.setInt(3, (Integer) row[1]);
					ps.setLong(4, (Integer) row[2]);
					// The string is cast by ?::timestamp in the SQL.
					ps.setString(5, (String) row[3]);
					ps.executeUpdate();
				}
			}
			// 902114 gets an automatic retry (3) and 902115 a manual one (2).
			st.execute("insert into t_cbs_dtx_retry_stat (fid, fxid, ftrigger_type) values (902121, '9021000902114', 3), (902122, '9021000902115', 2)");
			// Two locked business rows, B-1 (fid 902131) and B-2, both on transaction 902113.
			st.execute("insert into t_cbs_dtx_business (fid, fxid, fbusiness_type, fbusiness_id, fcreate_time)"
					+ " values (902131, '9021000902113', 'bill', 'B-1', now()), (902132, '9021000902113', 'bill', 'B-2', now())");
			// A branch whose fparas holds 500000 characters, so the parameter-size report must
			// name br-1 with size 500000.
			st.execute("insert into t_cbs_dtx_branch (fid, fxid, fbranch_id, fresource, fparas) values (902141, '9021000902113', 'br-1', 'dtxtest.res', repeat('x', 500000))");
			// One log row for 902113's branch with the remark "commit failed", which searchLog
			// must return.
			st.execute("insert into t_cbs_dtx_logs (fid, fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, fcreate_time)"
					+ " values (902151, '9021000902113', 'br-1', 2, 1, 0, 'commit failed', now())");
		}
	}

	/**
	 * The body is an Object so a raw JSON string such as "{}" can be sent as well as a map.
	 */
	private static JSONObject post(String path, Object body) throws Exception {
		JSONObject answer = EyeTestSupport.post(path, body);
		assertEquals(0, answer.getIntValue("code"), path + " " + answer);
		return answer;
	}

	/**
	 * A new map on each call, so no route sees fields added for another.
	 */
	private static Map<String, Object> range() {
		Map<String, Object> body = new HashMap<>();
		body.put("dateRange", RANGE);
		return body;
	}

	/**
	 * Argument order: total, success, rollback, exception, autoRepair, manualRepair, notRepair.
	 */
	private static void assertCounts(JSONObject c, int total, int success, int rollback, int exception, int auto, int manual, int notRepair) {
		assertEquals(total, c.getIntValue("total"), c.toJSONString());
		assertEquals(success, c.getIntValue("success"), c.toJSONString());
		assertEquals(rollback, c.getIntValue("rollback"), c.toJSONString());
		assertEquals(exception, c.getIntValue("exception"), c.toJSONString());
		assertEquals(auto, c.getIntValue("autoRepair"), c.toJSONString());
		assertEquals(manual, c.getIntValue("manualRepair"), c.toJSONString());
		assertEquals(notRepair, c.getIntValue("notRepair"), c.toJSONString());
	}

	@Test
	void reportsCountTheTransactionsOfTheRange() throws Exception {
		JSONArray scenes = EyeTestSupport.get("/eye/sceneInfos").getJSONArray("data");
		assertTrue(scenes.toJSONString().contains("dtxtest-a"), scenes.toJSONString());
		assertEquals("t1", EyeTestSupport.get("/eye/tenantInfos").getJSONArray("data").getJSONObject(0).getString("id"));
		assertEquals("a1", EyeTestSupport.get("/eye/accountInfos?tenantId=t1").getJSONArray("data").getJSONObject(0).getString("accountId"));

		// Within the range: total 5 (902116 excluded), success 2 (902111, 902114), rollback 2
		// (902112, 902115), auto 1 (902114), manual 1 (902115), not repaired 1 (902113), exception
		// 3 (902113 plus the two retried transactions).
		assertCounts(post("/eye/historyOverViewInfos", range()).getJSONObject("data"), 5, 2, 2, 3, 1, 1, 1);
		assertCounts(post("/eye/overViewInfos", range()).getJSONObject("data"), 5, 2, 2, 3, 1, 1, 1);
		for (Object o : post("/eye/sceneViewInfos", range()).getJSONArray("data")) {
			JSONObject scene = (JSONObject) o;
			if ("dtxtest-a".equals(scene.getString("code"))) {
				// Scene A: 902111 committed, 902112 rolled back, and 902113 the one exception,
				// with no retries, so it stays not repaired.
				assertCounts(scene, 3, 1, 1, 1, 0, 0, 1);
			} else if ("dtxtest-b".equals(scene.getString("code"))) {
				// Scene B: 902114 committed and 902115 rolled back, each with a retry row, giving
				// 2 exceptions, 1 auto, 1 manual and 0 not repaired; rows of other scenes are
				// ignored.
				assertCounts(scene, 2, 1, 1, 2, 1, 1, 0);
			}
		}
		JSONObject tenant = post("/eye/historyTenantViewInfos", range()).getJSONArray("data").getJSONObject(0);
		assertEquals("t1", tenant.getString("tenantId"));
		assertCounts(tenant, 5, 2, 2, 3, 1, 1, 1);

		// Only 902113 has status 7 without a retry, so it is the single row, in Scene A.
		JSONArray notRepaired = post("/eye/historyNotRepairInfos", range()).getJSONArray("data");
		assertEquals(1, notRepaired.size(), notRepaired.toJSONString());
		assertEquals("9021000902113", notRepaired.getJSONObject(0).getString("xid"));
		assertEquals("7", notRepaired.getJSONObject(0).getString("status"));
		assertEquals("Scene A", notRepaired.getJSONObject(0).getString("sceneName"));

		Map<String, Object> log = new HashMap<>();
		log.put("tenantId", "t1");
		log.put("accountId", "a1");
		log.put("xid", "9021000902113");
		JSONArray logs = post("/eye/searchLog", log).getJSONArray("data");
		assertEquals("commit failed", logs.getJSONObject(0).getString("remark"), logs.toJSONString());

		// The first entry is the largest parameter set, br-1 with its 500000 characters.
		JSONObject biggest = post("/eye/methodParamsInfos", "{}").getJSONArray("data").getJSONObject(0);
		assertEquals("br-1", biggest.getString("branchId"));
		assertEquals(500000, biggest.getIntValue("size"));
	}

	@Test
	void lockedBusinessListsWithinSizeAndDeletes() throws Exception {
		// size 1 caps the list at one row; size -1 returns every row.
		assertEquals(1, post("/eye/lockedBusinessInfos", Collections.singletonMap("size", 1)).getJSONArray("data").size());
		String all = post("/eye/lockedBusinessInfos", Collections.singletonMap("size", -1)).getJSONArray("data").toJSONString();
		assertTrue(all.contains("B-1") && all.contains("B-2"), all);

		Map<String, Object> delete = new HashMap<>();
		delete.put("tenantId", "t1");
		// fids are sent as strings; 902131 is B-1, so only B-2 may remain.
		delete.put("fids", new String[]{"902131"});
		assertTrue(post("/eye/deleteLockedBusinessInfos", delete).getBooleanValue("data"));
		all = post("/eye/lockedBusinessInfos", Collections.singletonMap("size", -1)).getJSONArray("data").toJSONString();
		assertTrue(!all.contains("B-1") && all.contains("B-2"), all);

		// a fid that is not a number stops the delete: false
		delete.put("fids", new String[]{"x"});
		// Compared with Boolean.FALSE because getBooleanValue would also give false when data is
		// missing.
		assertEquals(Boolean.FALSE, post("/eye/deleteLockedBusinessInfos", delete).getBoolean("data"));
	}
}
