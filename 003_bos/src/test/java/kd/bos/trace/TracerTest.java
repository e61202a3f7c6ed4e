/*
 * Drives the public Tracer facade under the gov.trace.enable and gov.trace.events.enable system
 * properties. Spans open with create and close through try-with-resources. The current span is
 * kept per thread, so a nested span becomes current and closing it restores the outer one. With
 * tracing off, create still returns a span but with no inner span. Tags and events are dropped
 * unless forced or switched on. The JDBC test needs a database given by environment variables.
 */
package kd.bos.trace;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Log;
import kd.bos.trace.instrument.jdbc.ConnectionAOP;

class TracerTest {

	@AfterEach
	void reset() {
		// System properties are JVM-wide, so clearing them after each test keeps one test's
		// switches from reaching the next.
		System.clearProperty("gov.trace.enable");
		System.clearProperty("gov.trace.events.enable");
	}

	@Test
	void spanCarriesTagsEventsAndChildrenKeepTheTraceId() {
		System.setProperty("gov.trace.enable", "true");
		System.setProperty("gov.trace.events.enable", "true");
		try (TraceSpan outer = Tracer.create("RpcRequest", "outer", true)) {
			outer.addTag("k", "v", true).logEvent("cs");
			InnerSpan root = outer.getInnerSpan();
			assertEquals("v", root.tags().get("k"));
			// The service tag holds the span type passed to create.
			assertEquals("RpcRequest", root.tags().get("service"));
			assertEquals("cs", root.logs().stream().map(Log::getEvent).findFirst().orElse(null));
			try (TraceSpan inner = Tracer.create("RpcRequest", "inner", true)) {
				assertSame(inner, Tracer.getCurrentSpan());
				InnerSpan child = inner.getInnerSpan();
				assertEquals(root.getTraceId(), child.getTraceId());
				// The child's first parent is the outer span's id, so the nesting is recorded
				// without a new trace id.
				assertEquals(root.getSpanId(), (long) child.getParents().get(0));
				assertNotEquals(root.getSpanId(), child.getSpanId());
			}
			assertSame(outer, Tracer.getCurrentSpan());
		}
		// Once the outer span closes, no span is current on this thread.
		assertFalse(Tracer.isTracing());
	}

	@Test
	void switchedOffGivesAnEmptySpan() {
		try (TraceSpan span = Tracer.create("RpcRequest", "off", true)) {
			assertNull(span.getInnerSpan());
			// Adding a tag to the empty span is accepted and has no effect.
			span.addTag("k", "v", true);
			assertFalse(Tracer.isTracing());
		}
	}

	@Test
	void tagsAndEventsNeedTheirSwitchUnlessForced() {
		System.setProperty("gov.trace.enable", "true");
		try (TraceSpan span = Tracer.create("RpcRequest", "filtered", true)) {
			// gov.trace.events.enable is not set here, so the unforced tag and the event are
			// dropped and only the forced tag is kept.
			span.addTag("plain", "x", false).addTag("forced", "y", true).logEvent("ev");
			assertNull(span.getInnerSpan().tags().get("plain"));
			assertEquals("y", span.getInnerSpan().tags().get("forced"));
			assertTrue(span.getInnerSpan().logs().isEmpty());
		}
	}

	@Test
	void preparedStatementOnAKsqlConnectionClosesItsJdbcSpan() throws Exception {
		String url = System.getenv("KSQL_PG_URL");
		// Skips instead of failing when no database URL is configured.
		assumeTrue(url != null, "KSQL_PG_URL is not set");
		System.setProperty("gov.trace.enable", "true");
		try (TraceSpan outer = Tracer.create("RpcRequest", "outer", true);
				Connection con = new ConnectionAOP(DriverManager.getConnection("jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:"
						+ url, System.getenv("KSQL_PG_USER"), System.getenv("KSQL_PG_PASSWORD")));
				PreparedStatement ps = con.prepareStatement("SELECT 1")) {
			assertSame(outer, Tracer.getCurrentSpan());
			ps.executeQuery().close();
			// The outer span is current again after the query, so the JDBC span opened for it was
			// closed.
			assertSame(outer, Tracer.getCurrentSpan());
		}
	}
}
