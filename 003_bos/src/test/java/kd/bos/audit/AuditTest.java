/*
 * Tests request auditing driven by system properties: configure turns auditing on and defines
 * three cost items, and each test then creates a RequestContext, audits work against those items
 * and clears the context with RequestContext.set(null).
 */
package kd.bos.audit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class AuditTest {

	@BeforeAll
	static void configure() {
		System.setProperty("audit.enable", "true");
		System.setProperty("audit.detail", "true");
		System.setProperty("audit.showmessage.enable", "false");
		System.setProperty("audit.items",
				"db_cost=-1,0,-1,false,true;id_cost=2,-1,-1,false,false;dlock_cost=0,-1,-1,true,true");
	}

	@Test
	void overCostItemsThrowAtTheEndOfTheRequest() throws Exception {
		RequestContext.create().setTraceId("trace-11");
		try (Auditable a = Audit.audit("db_cost,id_cost", "select 1")) {
			Thread.sleep(5);
		}
		// Three calls against id_cost break its limit, giving the "too many calls (3>2)" line that
		// finallyAudit reports.
		assertTrue(Audit.auditDirect("id_cost", 3, 0, 0));
		// An item not named in audit.items is not audited and reports false.
		assertFalse(Audit.auditDirect("unknown_cost", 1, 1, 1));
		OverCostException e = assertThrows(OverCostException.class, Audit::finallyAudit);
		assertTrue(e.getMessage().startsWith("[traceId=trace-11]"), e.getMessage());
		assertTrue(e.getMessage().contains("Database,total cost too long ("), e.getMessage());
		assertTrue(e.getMessage().contains("too many calls (3>2)"), e.getMessage());
		RequestContext.set(null);
	}

	@Test
	void immediateItemThrowsOnFirstBreachAndUnknownNamesCostNothing() {
		RequestContext.create().setTraceId("trace-11b");
		assertThrows(OverCostException.class, () -> Audit.audit("dlock_cost", "/lock/a").close());
		Audit.audit("no_such_item").close();
		// Two values after the name, where the configured items carry five, are rejected.
		assertThrows(IllegalArgumentException.class, () -> CostItem.of("db_cost=1,2"));
		RequestContext.set(null);
	}

	@Test
	void auditContextNamesTheAccountOfTheRequest() {
		System.setProperty("mc.accounts", "t0:a0,t1:a1:Main");
		RequestContext.create().setAccountId("a1");
		assertEquals("Main", new DefaultAuditLogContext().getAccountName());
		RequestContext.set(null);
	}
}
