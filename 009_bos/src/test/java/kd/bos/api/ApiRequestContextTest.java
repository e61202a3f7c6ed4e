/*
 * Posts JSON bodies through the common filter to demo/echo and checks the envelope the
 * ApiRequestContext writes. It then checks that ApiResult reads its data through the serde
 * registered for the target class. The context stays bound to the thread after the filter returns,
 * so each post is followed by ending the thread life cycle before the next one.
 */
package kd.bos.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import kd.bos.actiondispatcher.DemoAction.Item;
import kd.bos.api.client.ApiResult;
import kd.bos.api.internal.JsonSerdeFactory;
import kd.bos.exception.KDException;
import kd.bos.service.web.filter.KDCommonFilter;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.JSONUtils;

/**
 * An action taking an ApiRequestContext (demo/echo of testactions.xml), reached through
 * KDCommonFilter and ActionFilter: typed JSON in, the success/error envelope out.
 */
class ApiRequestContextTest {

	static {
		// Set when the class loads, so every filter built in post uses the test actions.
		System.setProperty("actionConfigFiles.config", "kd.bos.actiondispatcher.testactions.xml");
	}

	private static MockHttpServletResponse post(String json) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ierp/demo/echo.do");
		request.setContextPath("/ierp");
		request.setContent(json.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The chain does nothing, so any output in the response comes from the action.
		new KDCommonFilter().doFilter(request, response, (req, rsp) -> {
		});
		return response;
	}

	@Test
	void actionReadsTypedJsonAndWritesTheEnvelope() throws Exception {
		MockHttpServletResponse response = post("{\"name\":\"x\",\"count\":1}");
		assertEquals("text/json;charset=UTF-8", response.getContentType());
		Map<?, ?> body = JSONUtils.cast(response.getContentAsString(), Map.class);
		assertEquals("success", body.get("state"));
		assertEquals(true, body.get("status"));
		// The action raised count from 1 to 2; the parsed JSON number 2 equals the Integer in
		// Map.of.
		assertEquals(Map.of("name", "x", "count", 2), body.get("data"));

		// the context stays with the thread until its life cycle ends; one answer per request
		ApiRequestContext context = ApiRequestContext.get();
		assertNotNull(context);
		// A second answer on the same context is refused with a KDException, because a request
		// gets only one answer.
		assertThrows(KDException.class, () -> context.writeSuccess());
		ThreadLifeCycleManager.end();
		assertNull(ApiRequestContext.get());

		// Without a name, the error envelope has state "error" and status false, and carries the
		// text twice, as errorMsg and message.
		body = JSONUtils.cast(post("{\"count\":1}").getContentAsString(), Map.class);
		assertEquals(Map.of("state", "error", "status", false, "errorCode", "noName", "errorMsg", "name is required",
				"message", "name is required"), body);
		ThreadLifeCycleManager.end();
	}

	@Test
	void resultDataIsReadByTheSerdeRegisteredForItsClass() {
		ApiResult result = new ApiResult("{\"name\":\"x\",\"count\":3}");
		// No serde is registered for Item yet, so the default JSON reading fills count with 3.
		assertEquals(3, result.getData(Item.class).count);

		// From here on Item data goes through this serde; it puts the raw JSON text into name,
		// which shows that the serde was used.
		JsonSerdeFactory.register(Item.class, new JsonSerde() {
			@Override
			public <T> T fromJson(String json, Class<T> clazz) {
				Item item = new Item();
				item.name = json;
				return clazz.cast(item);
			}

			@Override
			public <T> String toJson(Object value, Class<T> clazz) {
				return null;
			}
		});
		assertEquals("{\"name\":\"x\",\"count\":3}", result.getData(Item.class).name);
		// The registered serde never returns null, so the null for a 404 result shows that its
		// body was not read as data.
		assertNull(new ApiResult(404, "{}").getData(Item.class));
	}
}
