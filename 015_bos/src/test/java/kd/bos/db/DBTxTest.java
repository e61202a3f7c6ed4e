/*
 * Integration tests of DB and TX against a live PostgreSQL. The route directory is extended once
 * per class, and each test opens a thread lifecycle and request context, then recreates t_a1_dbtx
 * on the base route. The transaction tests check visibility from another connection and when
 * listeners fire. They also check how requiresNew and notSupported escape an outer rollback, the
 * one-database rule, and the cleanup of scopes left open.
 */
package kd.bos.db;

import static kd.bos.db.PgTestSettings.instance;
import static kd.bos.db.PgTestSettings.setting;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * DB by route on a real PostgreSQL (KSQL_PG_URL/USER/PASSWORD, system property or environment):
 * parameters, batch, and TX scopes with commit, rollback and commit listeners. Route "sys" (DBRoute.base)
 * and route "a1other" (the same database under another URL, so another database to TX) come from the
 * account directory settings mc.accounts / mc.dbinstances.
 */
class DBTxTest {

	private static final String T = "t_a1_dbtx";
	private static final DBRoute OTHER = DBRoute.of("a1other");

	@BeforeAll
	static void routes() {
		String url = setting("KSQL_PG_URL");
		assumeTrue(url != null, "KSQL_PG_URL is not set");
		String accounts = System.getProperty("mc.accounts", "");
		String instances = System.getProperty("mc.dbinstances", "{}").trim();
		// Appends to any account list already set, so the routes of other test classes survive.
		System.setProperty("mc.accounts", accounts.isEmpty() ? "a1t:a1acc" : accounts + ",a1t:a1acc");
		// Splices into the existing JSON object by dropping its closing brace: "{}" becomes "{"
		// with no comma, while a non-empty object gets a comma before the new "a1acc" member.
		System.setProperty("mc.dbinstances", instances.substring(0, instances.length() - 1)
				+ (instances.length() > 2 ? "," : "") + "\"a1acc\":[" + instance("sys", null, "") + ','
				+ instance("a1other", "localhost", "") + "]}");
	}

	@BeforeEach
	void context() {
		ThreadLifeCycleManager.start();
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId("a1t");
		rc.setAccountId("a1acc");
		// Dropping first clears a table left behind by a run that stopped early.
		if (DB.exitsTable(DBRoute.base, T)) {
			DB.execute(DBRoute.base, "DROP TABLE " + T);
		}
		DB.execute(DBRoute.base, "CREATE TABLE " + T + " (FID BIGINT NOT NULL, FNAME NVARCHAR(50), PRIMARY KEY (FID))");
	}

	@AfterEach
	void end() {
		try {
			DB.execute(DBRoute.base, "DROP TABLE " + T);
		} finally {
			// In finally so the thread lifecycle ends even when the drop fails.
			ThreadLifeCycleManager.end();
		}
	}

	private static List<Long> ids() {
		return DB.query(DBRoute.base, "SELECT FID FROM " + T + " ORDER BY FID", rs -> {
			List<Long> l = new ArrayList<>();
			while (rs.next()) {
				l.add(rs.getLong(1));
			}
			return l;
		});
	}

	private static void insert(long id) {
		DB.update(DBRoute.base, "INSERT INTO " + T + " (FID, FNAME) VALUES (?, ?)", new Object[] { id, "n" + id });
	}

	@Test
	void queriesUpdatesAndBatchByRoute() {
		assertTrue(DB.exitsTable(DBRoute.base, T));
		assertEquals(DBType.PostgreSQL, DB.getDBType(DBRoute.base));
		int[] counts = DB.executeBatch(DBRoute.base, "INSERT INTO " + T + " (FID, FNAME) VALUES (?, ?)",
				Arrays.asList(new Object[] { 1L, "a" }, new Object[] { 2L, "b" }, new Object[] { 3L, "c" }));
		assertArrayEquals(new int[] { 1, 1, 1 }, counts);
		// The named parameter still binds to the single ?; rows 2 and 3 match FID >= 2, hence 2.
		assertEquals(2, DB.update(DBRoute.base, "UPDATE " + T + " SET FNAME = FNAME || 'z' WHERE FID >= ?",
				new Object[] { new SqlParameter(":FID", SqlParameter.type_long, 2L) }));
		// TOP and ISNULL are not PostgreSQL syntax, so this passes only if DB translates the
		// statement.
		String name = DB.query(DBRoute.base, "SELECT TOP 1 ISNULL(FNAME, 'x') FROM " + T + " WHERE FID = ?",
				new Object[] { 3L }, rs -> rs.next() ? rs.getString(1) : null);
		assertEquals("cz", name);
		assertTrue(DB.execute(DBRoute.base, new SqlBuilder().append("SELECT FNAME FROM " + T + " WHERE FID = ?", 1L)));
		assertEquals(Arrays.asList(1L, 2L, 3L), ids());
	}

	@Test
	void requiredCommitsAtTheEndAndThenTellsListeners() {
		List<String> events = new ArrayList<>();
		try (TXHandle h = TX.required("a1.commit")) {
			insert(1);
			// A required scope inside another one joins it: its close neither commits nor fires
			// the listener, which waits for the root's close.
			try (TXHandle inner = TX.required("a1.join")) {
				insert(2);
				TX.addCommitListener(listener(events));
			}
			assertTrue(events.isEmpty());
			assertEquals(Arrays.asList(1L, 2L), ids());
			try (TXHandle none = TX.notSupported("a1.peek")) {
				// another connection does not see the uncommitted rows
				assertEquals(0, ids().size());
			}
		}
		assertEquals(Arrays.asList("committed"), events);
		assertEquals(Arrays.asList(1L, 2L), ids());
	}

	@Test
	void rollbackMarkedInsideEndsTheWholeTransaction() {
		List<String> events = new ArrayList<>();
		try (TXHandle h = TX.required("a1.rollback")) {
			insert(1);
			TX.addCommitListener(listener(events));
			// requiresNew commits row 10 at its own close and notSupported writes row 20 in
			// auto-commit, so both survive the outer rollback while row 1 does not.
			try (TXHandle own = TX.requiresNew("a1.own")) {
				insert(10);
			}
			try (TXHandle none = TX.notSupported("a1.auto")) {
				insert(20);
			}
			try (TXHandle inner = TX.required("a1.join")) {
				// Marked on the joined scope but carried to the root, which rolls back at the
				// outer close.
				inner.markRollback();
			}
			assertTrue(TX.__getTXContext().isRollback());
		}
		assertEquals(Arrays.asList("rollbacked"), events);
		assertEquals(Arrays.asList(10L, 20L), ids());
		// outside a transaction a listener is told at once
		TX.addCommitListener(listener(events));
		assertEquals(Arrays.asList("rollbacked", "committed"), events);
	}

	@Test
	void oneTransactionWritesOneDatabaseOnly() {
		RuntimeException e;
		try (TXHandle h = TX.required("a1.multi")) {
			insert(1);
			// The second route is a different database to TX, so writing it inside the transaction
			// throws.
			e = assertThrows(RuntimeException.class,
					() -> DB.update(OTHER, "UPDATE " + T + " SET FNAME = ? WHERE FID = ?", new Object[] { "x", 1L }));
			// Rolling back keeps row 1 out of the table for the check below.
			h.markRollback();
		}
		Throwable c = e;
		boolean sqlNamed = false;
		// Walks the cause chain up to the IllegalStateException, checking on the way that some
		// wrapper's message ends with the failing SQL.
		while (c != null && !(c instanceof IllegalStateException)) {
			sqlNamed |= String.valueOf(c.getMessage()).endsWith("SQL: UPDATE " + T + " SET FNAME = ? WHERE FID = ?");
			c = c.getCause();
		}
		assertTrue(sqlNamed, String.valueOf(e));
		assertTrue(c != null && c.getMessage().contains("more than one database"), String.valueOf(e));
		assertFalse(ids().contains(1L));
		// the same route outside a transaction writes
		DB.update(OTHER, "INSERT INTO " + T + " (FID, FNAME) VALUES (?, ?)", new Object[] { 5L, "o" });
		assertEquals(Arrays.asList(5L), ids());
	}

	@Test
	void scopesLeftOpenAtTheRequestEndAreRolledBack() {
		// Scopes opened without try-with-resources stay on the stack. checkLeak must close them
		// and roll back, so row 1 is gone and no transaction remains.
		TX.required("a1.leak");
		insert(1);
		TX.notSupported("a1.leak.inner");
		// The inner notSupported scope is the current one.
		assertEquals(Propagation.NOT_SUPPORTED, TX.getPropagation());
		TX.checkLeak();
		assertFalse(TX.inTX());
		assertEquals(0, ids().size());
	}

	private static CommitListener listener(List<String> events) {
		return new CommitListener() {
			@Override
			public void onCommitted() {
				events.add("committed");
			}

			@Override
			public void onRollbacked() {
				events.add("rollbacked");
			}
		};
	}
}
