/*
 * Checks two op-log settings by reading T_MONITOR_OPLOG directly over JDBC. The clean-up task must
 * drop rows older than the save days and keep newer ones, and with monitor.oplog.enable off a
 * login must write nothing. Rows are added with insert and counted by FID with count, and each
 * test removes or undoes what it changed.
 */
package kd.bos.eye.api.oplog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeTestSupport;

/**
 * The op log's settings of the unified config: the switch monitor.oplog.enable and the daily
 * clean-up of entries older than monitor.oplog.save.days.
 */
class OpLogTest {

	@BeforeAll
	static void start() throws Exception {
		EyeTestSupport.start();
	}

	@Test
	void cleanUpDropsOnlyEntriesOlderThanTheSaveDays() throws Exception {
		// A random id between 2^40 and 2^50 so repeated runs use different FIDs; recent takes the
		// next id.
		long old = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
		long recent = old + 1;
		try (Connection con = EyeTestSupport.pg()) {
			// Rows dated 31 and 29 days back only give these results if the configured save days
			// put the cut-off between the two.
			insert(con, old, LocalDateTime.now().minusDays(31));
			insert(con, recent, LocalDateTime.now().minusDays(29));
			OpLogTaskService.cleanExpiredLogs();
			assertEquals(0, count(con, old));
			assertEquals(1, count(con, recent));
			// Only the kept row needs deleting, because the clean-up already removed the old one.
			con.createStatement().execute("delete from T_MONITOR_OPLOG where FID = " + recent);
		}
	}

	@Test
	void switchedOffNothingIsLogged() throws Exception {
		EyeTestSupport.setConfig("monitor.oplog.enable", "false");
		try {
			EyeTestSupport.login(EyeTestSupport.ADMIN, EyeTestSupport.ADMIN_PASSWORD);
			// Gives a background write time to land, then counts admin rows newer than three
			// seconds before the query.
			Thread.sleep(3000);
			try (Connection con = EyeTestSupport.pg(); PreparedStatement ps = con.prepareStatement(
					"select count(*) from T_MONITOR_OPLOG where FUSERNAME = ? and FOPTIME > ?")) {
				ps.setString(1, EyeTestSupport.ADMIN);
				ps.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now().minusSeconds(3)));
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					assertEquals(0, rs.getInt(1));
				}
			}
		} finally {
			// Switched back on in finally so later tests see the log enabled.
			EyeTestSupport.setConfig("monitor.oplog.enable", "true");
		}
	}

	private static void insert(Connection con, long id, LocalDateTime time) throws Exception {
		// Only FID, user and time matter to these tests; the other columns get a single space.
		try (PreparedStatement ps = con.prepareStatement("insert into T_MONITOR_OPLOG(FID,FUSERNAME,FOPTIME,FCLIENTIP,FOPTYPE,FOPOBJ,FDESCRIPTION) values(?,'t',?,' ',' ',' ',' ')")) {
			ps.setLong(1, id);
			ps.setTimestamp(2, Timestamp.valueOf(time));
			ps.executeUpdate();
		}
	}

	private static int count(Connection con, long id) throws Exception {
		try (ResultSet rs = con.createStatement().executeQuery("select count(*) from T_MONITOR_OPLOG where FID = " + id)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
