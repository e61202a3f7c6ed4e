/*
 * Exercises the xpm bill alarm end to end. It recreates the shard metric tables from the xdb
 * script and turns on xdb and xpm with alarm type "bill". It then closes two root metrics
 * collectors on a thread set up from the test context. Only the second collector is marked
 * sharded, so the final query expects exactly one row in t_cbs_shard_metric, with that collector's
 * bill number and its logged stack text. The finally block resets the configuration so later tests
 * run with xpm off.
 */
package kd.bos.xdb.xpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBTestSupport;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * With xpm on, closing the root metrics collector of a sharded statement whose call stack
 * was logged exports its metrics, and the bill alarm stores the stack in t_cbs_shard_metric;
 * statements that are not sharded raise nothing.
 */
class XpmAlarmTest {

	@Test
	void shardedStatementWithCallStackIsStoredAsBillAlarm() throws Exception {
		ExtContext ctx = XDBTestSupport.setup();
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement()) {
			// Dropping the three tables first means the rows asserted at the end can only come
			// from this run.
			for (String t : new String[] { "t_cbs_shard_name_map", "t_cbs_shard_metric", "t_cbs_shard_metric_main" }) {
				stmt.execute("/*dialect*/drop table if exists " + t);
			}
			XDBTestSupport.runScript(con, "kd/bos/xdb/xdb_tables.sql");
		}
		XDBConfig.setupXDBEnable(() -> true);
		ConfigurationUtil.fireChange("xdb.xpm.enable", true);
		ConfigurationUtil.fireChange("xdb.xpm.alarm.type", "bill");
		try (ExtContextThreadCloser c = ctx.setupThread()) {
			// Each statement starts its own root collector on this thread.
			MetricsCollector.setCurrent(null);
			try (MetricsCollector mc = MetricsCollector.getCurrent()) {
				// Not sharded: closing this collector must leave no row, which the final
				// assertFalse on a second row confirms.
				mc.sqlFeature().setSharding(false);
				mc.performanceMetric().setBillNumber("xpm_not_sharded");
				mc.performanceMetric().logCallStack("Execute error: not sharded");
			}
			MetricsCollector.setCurrent(null);
			try (MetricsCollector mc = MetricsCollector.getCurrent()) {
				mc.sqlFeature().setSharding(true);
				mc.performanceMetric().setBillNumber("xpm_test_bill");
				mc.performanceMetric().logCallStack("Execute error: select 1");
			}
		} finally {
			ConfigurationUtil.fireChange("xdb.xpm.enable", null);
			ConfigurationUtil.fireChange("xdb.xpm.alarm.type", null);
			XDBConfig.setupXDBEnable(null);
		}
		try (Connection con = XDBTestSupport.connect(); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT fbillnumber, fstack FROM t_cbs_shard_metric")) {
			assertTrue(rs.next());
			assertEquals("xpm_test_bill", rs.getString(1));
			assertTrue(rs.getString(2).contains("Execute error: select 1"), rs.getString(2));
			assertFalse(rs.next());
		}
	}
}
