/*
 * Checks that KdFeignContext.create binds a new context to the current thread, visible through
 * both KdFeignContext.get and BaseContext.get, holding that thread's RequestContext and
 * KdtxRequestContext plus an auth context, and that remove unbinds it from both views.
 */
package kd.bos.mservice.common.rpc.param;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.mservice.context.BaseContext;

/**
 * The feign call context takes the calling thread's request, kdtx and auth contexts.
 */
class KdFeignContextTest {

	@Test
	void createCarriesTheThreadsContexts() {
		// Auth is enabled and a sign key set so that create can build an auth context for the
		// tenant, account and user set below.
		System.setProperty("mservice.auth.enable", "true");
		System.setProperty("mservice.auth.sign.simple.key", "secret");
		RequestContext rc = RequestContext.create();
		rc.setTenantId("t1");
		rc.setAccountId("a1");
		rc.setUserId("u1");

		KdFeignContext ctx = KdFeignContext.create();
		assertSame(ctx, KdFeignContext.get());
		assertSame(ctx, BaseContext.get());
		assertSame(rc, ctx.getRequestContext());
		assertSame(KdtxRequestContext.get(), ctx.getKdtxRequestContext());
		assertNotNull(ctx.getAuthContext());

		KdFeignContext.remove();
		assertNull(KdFeignContext.get());
		assertNull(BaseContext.get());
		// With no RequestContext on the thread, create gives a context whose auth context is null;
		// the final remove leaves the thread unbound for later tests.
		RequestContext.set(null);
		assertNull(KdFeignContext.create().getAuthContext());
		KdFeignContext.remove();
	}
}
