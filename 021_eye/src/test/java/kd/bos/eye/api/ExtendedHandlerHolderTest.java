/*
 * Checks one holder route end to end on the shared console. An admin GET of /ok returns the
 * holder's data, and the same request without a session gets 401. /fail gets 500 with the
 * exception message in the body, and /silent gets 500 as well.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeTestSupport;

/**
 * A route of an EyeExtendedHandlerHolder registered in META-INF/services is mounted under the
 * console's prefix and served behind the session check; a handler that fails, or answers nothing,
 * is answered with 500 instead of leaving the browser waiting.
 */
class ExtendedHandlerHolderTest {

	@Test
	void aRegisteredHolderIsServed() throws Exception {
		EyeTestSupport.start();
		assertEquals("from the holder", EyeTestSupport.get("/eye/coretest/ok").getString("data"));

		String base = EyeTestSupport.base() + "/eye/coretest/";
		// A null session sends no cookie, so the 401 shows that the session check runs before the
		// holder is reached.
		assertEquals(401, EyeTestSupport.send(null, HttpRequest.newBuilder(URI.create(base + "ok"))).statusCode());
		HttpResponse<String> fail = EyeTestSupport.send(EyeTestSupport.admin(), HttpRequest.newBuilder(URI.create(base + "fail")));
		assertEquals(500, fail.statusCode());
		assertTrue(fail.body().contains("coretest failure"), fail.body());
		assertEquals(500, EyeTestSupport.send(EyeTestSupport.admin(), HttpRequest.newBuilder(URI.create(base + "silent"))).statusCode());
	}
}
