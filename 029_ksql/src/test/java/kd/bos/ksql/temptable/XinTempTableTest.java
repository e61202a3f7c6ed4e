/*
 * Translates XIN lists with the in-list option on and a threshold of 3, against an in-memory Derby
 * database registered with KsqlTempTableFactory as route derby-xin. A list of 4 values becomes a
 * subquery on a KSQL_TEMP_TABLE_ table, which the test fills by hand to check the translated
 * query. A list of 3 stays inline.
 */
package kd.bos.ksql.temptable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.ksql.FormaterContext;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.XINItem;
import kd.bos.ksql.formater.FormatOptions;

/** A XIN list above orm.opt.in.threshold goes through a table in the target database. */
class XinTempTableTest {
	private static final String URL = "jdbc:derby:memory:ksqlxin;create=true";

	@AfterEach
	void clear() {
		// Clearing both properties after each test keeps the in-list option out of other tests.
		System.clearProperty("orm.opt.in.enable");
		System.clearProperty("orm.opt.in.threshold");
	}

	@Test
	void largeXinListIsWrittenIntoATempTable() throws Exception {
		try (Connection con = DriverManager.getConnection(URL); Statement stmt = con.createStatement()) {
			stmt.execute("CREATE TABLE T_XIN (FID BIGINT NOT NULL)");
			for (int i = 1; i <= 10; i++) {
				stmt.execute("INSERT INTO T_XIN VALUES (" + i + ")");
			}
			// The supplier opens a new connection to the same in-memory database each time it is
			// called.
			KsqlTempTableFactory.get().register("derby-xin", () -> DriverManager.getConnection(URL));
			System.setProperty("orm.opt.in.enable", "true");
			System.setProperty("orm.opt.in.threshold", "3");

			FormaterContext context = new FormaterContext();
			// routeKey selects the registered temp-table connection for this translation.
			context.setProperty("routeKey", "derby-xin");
			String sql = TransUtil.translate("SELECT FID FROM T_XIN WHERE FID XIN (?, 4, long)", 10, new FormatOptions(), context, false);
			XINItem item = (XINItem) ((List<?>) context.getProperty("xinitems")).get(0);
			assertTrue(item.isToTempTable());
			// The group captures the generated table name, so the test can fill the table and
			// later drop it.
			Matcher table = Pattern.compile("SELECT FID FROM (KSQL_TEMP_TABLE_\\d+)\\)").matcher(sql);
			assertTrue(table.find(), sql);

			for (long value : new long[] { 2, 4, 6, 99 }) {
				stmt.execute("INSERT INTO " + table.group(1) + " VALUES (" + value + ")");
			}
			List<Long> found = new ArrayList<>();
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				// The single ? left in the text is bound; the rows found come from the temp
				// table's values.
				ps.setInt(1, 1);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						found.add(rs.getLong(1));
					}
				}
			}
			found.sort(null);
			// 99 is not in T_XIN, which holds 1 to 10, so only 2, 4 and 6 come back. Sorting first
			// makes the check independent of row order.
			assertEquals(List.of(2L, 4L, 6L), found);
			stmt.execute("DROP TABLE " + table.group(1));

			// at or below the threshold the list stays inline, one placeholder per value
			context = new FormaterContext();
			sql = TransUtil.translate("SELECT FID FROM T_XIN WHERE FID XIN (?, 3, long)", 10, new FormatOptions(), context, false);
			assertTrue(sql.contains("IN (?, ?, ?)"), sql);
		}
	}
}
