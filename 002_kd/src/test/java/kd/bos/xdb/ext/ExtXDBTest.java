/*
 * Exercises ExtXDB's static calls on one context from XDBTestSupport.setup. They are update for an
 * insert, call for binding, query inside call, and existTable on a present and an absent name.
 */
package kd.bos.xdb.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDBTestSupport;

/**
 * What the host's BaseDB.callWithExtContext reaches. ExtXDB binds the context for a call,
 * runs statements through xdb on the context's connections and unbinds it afterwards.
 */
class ExtXDBTest {

	@Test
	void runsStatementsOnTheContextsConnections() throws Exception {
		ExtContext ctx = XDBTestSupport.setup();
		XDBTestSupport.execute("/*dialect*/drop table if exists t_xdb_ext");
		XDBTestSupport.execute("CREATE TABLE t_xdb_ext (fid BIGINT NOT NULL, fname VARCHAR(50) DEFAULT ' ' NOT NULL, PRIMARY KEY (fid))");

		assertEquals(1, ExtXDB.update(ctx, "INSERT INTO t_xdb_ext (fid, fname) VALUES (?, ?)", 1L, "a"));
		// call returns what its callable returns, here the context it bound. After it returns, the
		// thread has no bound context.
		assertSame(ctx, ExtXDB.call(ctx, ExtContext::get));
		assertNull(ExtContext.get());
		// query runs on the context that call binds, as BaseDB.callWithExtContext does.
		assertEquals("a", ExtXDB.call(ctx, () -> {
			// The ResultSet is closed inside call, before the context is unbound.
			try (ResultSet rs = ExtXDB.query(ctx, "SELECT fname FROM t_xdb_ext WHERE fid = ?", 1L)) {
				assertTrue(rs.next());
				String name = rs.getString(1);
				// fid is the primary key, so at most one row can match.
				assertFalse(rs.next());
				return name;
			}
		}));
		assertTrue(ExtXDB.existTable(ctx, "t_xdb_ext"));
		assertFalse(ExtXDB.existTable(ctx, "t_xdb_ext_none"));
	}
}
