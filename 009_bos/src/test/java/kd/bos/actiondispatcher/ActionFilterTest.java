/*
 * Runs ActionFilter through KDCommonFilter on mock GET requests under the /ierp context and checks
 * what it answers. The filter either answers the request itself (action output, a showErrMsg JSON
 * error, or a blocked-rule object) or passes it to containerChain, which records that in passedOn.
 * Each test ends the request's thread state afterwards, so state from one request cannot leak into
 * the next.
 */
package kd.bos.actiondispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.context.RequestContext;
import kd.bos.service.web.filter.KDCommonFilter;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.JSONUtils;

/**
 * ActionFilter as the web application runs it: KDCommonFilter with the filters of kfilter.xml,
 * the actions of testactions.xml.
 */
class ActionFilterTest {

	static {
		// Set in the static initializer so it is already in place before any test instance creates
		// the filter below.
		System.setProperty("actionConfigFiles.config", "kd.bos.actiondispatcher.testactions.xml");
	}

	private final KDCommonFilter filter = new KDCommonFilter();

	private final List<String> passedOn = new ArrayList<>();

	/**
	 * Stands in for the rest of the servlet chain: an empty passedOn means the filter answered the
	 * request and did not pass it on.
	 */
	private final FilterChain containerChain = (req, rsp) -> passedOn.add("container");

	/**
	 * Parameters come as name, value pairs; an odd count would read past the end of the array.
	 */
	private MockHttpServletResponse run(String path, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ierp" + path);
		request.setContextPath("/ierp");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, containerChain);
		return response;
	}

	/** The error the filter answers: [{"a":"showErrMsg","p":[{"errorTitle":..,"errorInfo":..}]}] */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> error(MockHttpServletResponse response) throws Exception {
		// The body must be a JSON array whose first action is showErrMsg; the first entry of its
		// "p" list holds errorTitle and errorInfo.
		List<Map<String, Object>> acts = JSONUtils.cast(response.getContentAsString(), List.class);
		assertEquals("showErrMsg", acts.get(0).get("a"));
		return ((List<Map<String, Object>>) acts.get(0).get("p")).get(0);
	}

	@AfterEach
	void endRequest() {
		// Clears the thread's request state, and removes the breaker switch so that only the armor
		// test runs with it turned on.
		ThreadLifeCycleManager.end();
		System.clearProperty("gov.breaker.enable");
	}

	@Test
	void actionIsCalledWithTheRequestItsDebugSessionAndRoutes() throws Exception {
		// Creates a context before the request so the assertNull below shows that the filter
		// removes it when the request ends.
		RequestContext.create();
		MockHttpServletResponse response = run("/demo/hello.do", "name", "x", "debugId", "d1", "cmd", "true",
				"DBRouteMap", "bd_material=r1,bad,t_a=r2");
		// The malformed "bad" route entry is dropped and the two valid pairs are kept.
		assertEquals("hello x d1:cmd {bd_material=r1, t_a=r2} null", response.getContentAsString());
		assertNull(RequestContext.get());
		assertEquals(Collections.emptyList(), passedOn);

		// the next request on the same thread: a debug session but no context, and no routes left over
		assertEquals("hello y - {} null", run("/demo/hello.do", "name", "y", "debugId", "d2").getContentAsString());
	}

	@Test
	void unknownActionsAndFailuresAnswerJsonErrors() throws Exception {
		MockHttpServletResponse response = run("/nope/x.do");
		assertEquals("nope/x not configured.", error(response).get("errorInfo"));
		// Besides the JSON body, the failure is reported in the Cosmic-Status and Cosmic-ErrorCode
		// headers.
		assertEquals("0", response.getHeader("Cosmic-Status"));
		assertEquals("ActionFilter/x", response.getHeader("Cosmic-ErrorCode"));

		assertEquals("missing", error(run("/demo/missing.do")).get("errorTitle"));
		assertTrue(error(run("/demo/fail.do")).get("errorInfo").toString().contains("demo failed"));

		// a package's action that is not configured goes on down the chain
		assertEquals("", run("/demo/other.do").getContentAsString());
		// Only the unconfigured other.do reached the container chain; the three error answers
		// above did not.
		assertEquals(List.of("container"), passedOn);
	}

	@Test
	void callsBlockedByArmorAnswerTheRuleAndOtherFailuresTheError() throws Exception {
		System.setProperty("gov.breaker.enable", "true");
		FlowRule rule = new FlowRule("demo.guarded");
		// A count of 0 lets no call through, so every call to demo.guarded is blocked.
		rule.setCount(0);
		FlowRuleManager.loadRules(Collections.singletonList(rule));
		// A blocked call is answered with a JSON object holding errorCode and errorMsg, not with
		// the showErrMsg array.
		Map<?, ?> blocked = JSONUtils.cast(run("/demo/guarded.do").getContentAsString(), Map.class);
		assertEquals("FlowException", blocked.get("errorCode"));
		assertTrue(blocked.get("errorMsg").toString().contains("demo.guarded"));

		// an exception without a cause
		assertEquals("argument type mismatch", error(run("/demo/mismatch.do")).get("errorInfo"));
	}
}
