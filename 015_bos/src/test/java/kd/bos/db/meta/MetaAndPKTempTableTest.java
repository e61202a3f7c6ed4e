/*
 * Tests column metadata and a PK temp table on route bmeta of a live PostgreSQL. The account
 * directory is set once per class. Each test gets a thread lifecycle, a request context and a
 * freshly created T_B_META with a comment on its fname column. Afterwards the table is dropped in
 * a finally that still ends the lifecycle.
 */
package kd.bos.db.meta;

import static kd.bos.db.PgTestSettings.instance;
import static kd.bos.db.PgTestSettings.setting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Column meta and a PK temp table on the PostgreSQL of KSQL_PG_URL/USER/PASSWORD (system property or
 * environment), route "bmeta" of the account directory settings mc.accounts / mc.dbinstances.
 */
class MetaAndPKTempTableTest {

	private static final DBRoute ROUTE = DBRoute.of("bmeta");
	private static final String T = "T_B_META";

	@BeforeAll
	static void route() {
		String url = setting("KSQL_PG_URL");
		assumeTrue(url != null, "KSQL_PG_URL is not set");
		System.setProperty("mc.accounts", "bt:bacc");
		// Replaces any account settings, so bacc is the only account while these tests run.
		System.setProperty("mc.dbinstances", "{\"bacc\":[" + instance("bmeta", null, "") + "]}");
	}

	@BeforeEach
	void table() {
		ThreadLifeCycleManager.start();
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId("bt");
		rc.setAccountId("bacc");
		if (DB.exitsTable(ROUTE, T)) {
			DB.execute(ROUTE, "DROP TABLE " + T);
		}
		// Three columns, including a NOT NULL default and a decimal of precision 10 and scale 2,
		// each checked by the first test.
		DB.execute(ROUTE, "CREATE TABLE " + T
				+ " (FID BIGINT NOT NULL, FNAME NVARCHAR(50) DEFAULT ' ' NOT NULL, FAMOUNT DECIMAL(10,2), PRIMARY KEY (FID))");
		// COMMENT ON is PostgreSQL syntax; the comment comes back from getColumnComment as "name".
		DB.execute(ROUTE, "/*dialect*/COMMENT ON COLUMN t_b_meta.fname IS 'name'");
	}

	@AfterEach
	void end() {
		try {
			DB.execute(ROUTE, "DROP TABLE " + T);
		} finally {
			ThreadLifeCycleManager.end();
		}
	}

	@Test
	void columnsOfATableInTableOrder() {
		// the name as callers write it; the PostgreSQL catalogue holds it in lower case
		List<Column> columns = MetaFactory.getMeta(DB.getDBType(ROUTE)).queryColumns(ROUTE, T);
		assertEquals(3, columns.size());
		Column id = columns.get(0);
		Column name = columns.get(1);
		Column amount = columns.get(2);
		assertEquals(Arrays.asList("fid", "fname", "famount"),
				Arrays.asList(id.getColumnName(), name.getColumnName(), amount.getColumnName()));
		// Types come back under the catalogue's names: BIGINT as int8, NVARCHAR as varchar,
		// DECIMAL as numeric.
		assertEquals(Arrays.asList("int8", "varchar", "numeric"),
				Arrays.asList(id.getDataType(), name.getDataType(), amount.getDataType()));
		// Column ids count from 1 in table order, so FAMOUNT, the third column, is 3.
		assertEquals(3, amount.getColumnId());
		assertEquals(50, name.getDataLength());
		assertEquals(10, amount.getDataPrecision());
		assertEquals(2, amount.getDataScale());
		assertFalse(id.isNullable());
		assertFalse(name.isNullable());
		assertTrue(amount.isNullable());
		// Only the start of the default is checked, the literal ' '.
		assertTrue(String.valueOf(name.getDataDefault()).startsWith("' '"), String.valueOf(name.getDataDefault()));
		assertEquals("name", name.getColumnComment());
		// An unknown table gives an empty list rather than an exception.
		assertTrue(MetaFactory.getMeta(DBType.PostgreSQL).queryColumns(ROUTE, "T_B_NO_SUCH").isEmpty());
	}

	@Test
	void pkTempTableHoldsTheKeysThatAQueryJoins() {
		DB.executeBatch(ROUTE, "INSERT INTO " + T + " (FID, FNAME) VALUES (?, ?)",
				Arrays.asList(new Object[] { 1L, "a" }, new Object[] { 2L, "b" }, new Object[] { 3L, "c" },
						new Object[] { 4L, "d" }));
		PKTempTableOperator operator = PKTempTableOperatorFactory.get(DB.getDBType(ROUTE));
		String pkTable = "TK_B_PKTEMP";
		// Drops a temp table left by an earlier run before creating it.
		if (DB.exitsTable(ROUTE, pkTable)) {
			operator.dropTable(ROUTE, pkTable);
		}
		operator.createTable(ROUTE, pkTable, PKTempTableType.PK_LONG);
		try {
			// Key 99 has no row, so the IN over keys 2, 4 and 99 returns b and d only.
			operator.insert(ROUTE, pkTable, Arrays.asList(2L, 4L, 99L));
			List<String> names = DB.query(ROUTE, "SELECT FNAME FROM " + T + " WHERE FID IN (SELECT FID FROM " + pkTable
					+ ") ORDER BY FID", rs -> {
						List<String> l = new ArrayList<>();
						while (rs.next()) {
							l.add(rs.getString(1));
						}
						return l;
					});
			assertEquals(Arrays.asList("b", "d"), names);
		} finally {
			// Dropped in finally so a failed assertion still leaves no temp table; the check after
			// it confirms the drop.
			operator.dropTable(ROUTE, pkTable);
		}
		assertFalse(DB.exitsTable(ROUTE, pkTable));
	}
}
