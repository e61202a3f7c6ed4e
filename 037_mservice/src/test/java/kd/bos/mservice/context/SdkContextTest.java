/*
 * Checks that a KdExternalContext made for a tenant, account and user round-trips through
 * KdBaseContextCodec as hex text. The decoded context is a new object with the same ids, trace id,
 * login IP and JWT token. The static block sets the cluster, app and auth properties before any
 * test code runs, and KdInstance then reports them.
 */
package kd.bos.mservice.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.mservice.auth.context.JWTAuthContext;
import kd.bos.mservice.sdk.instance.KdInstance;

class SdkContextTest {

	static {
		System.setProperty("clusterName", "sdk_cluster");
		System.setProperty("appName", "sdkapp");
		System.setProperty("mservice.auth.enable", "true");
		System.setProperty("mservice.auth.sign.simple.key", "secret");
	}

	@Test
	void externalContextTravelsAsHexTextAndComesBack() {
		KdExternalContext ctx = KdExternalContext.create("t1", "a1", "u1");
		assertSame(ctx, BaseContext.get());
		KdExternalRequestContext rc = ctx.getExternalRequestContext();

		String text = KdBaseContextCodec.encode(ctx);
		// Stripping every lowercase hex digit must leave an empty string, so the text is pure hex.
		assertEquals("", text.replaceAll("[0-9a-f]", ""));
		// The context is unbound from the thread first, so decoding starts with no context bound.
		KdExternalContext.remove();
		KdExternalContext back = (KdExternalContext) KdBaseContextCodec.decode(text);

		assertNotSame(ctx, back);
		KdExternalRequestContext brc = back.getExternalRequestContext();
		assertEquals("t1", brc.getTenantId());
		assertEquals("a1", brc.getAccountId());
		assertEquals("u1", brc.getUserId());
		assertEquals(rc.getTraceId(), brc.getTraceId());
		assertEquals(rc.getLoginIP(), brc.getLoginIP());
		String token = ((JWTAuthContext) ctx.getAuthContext()).getJwtToken();
		assertNotNull(token);
		assertEquals(token, ((JWTAuthContext) back.getAuthContext()).getJwtToken());
		assertEquals("sdk_cluster", KdInstance.getClusterName());
		assertEquals("sdkapp", KdInstance.getAppName());
	}
}
