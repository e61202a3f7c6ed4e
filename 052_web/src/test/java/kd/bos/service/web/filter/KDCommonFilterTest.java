/*
 * Exercises KDCommonFilter with Spring mock requests. Each run puts an empty tags list on the
 * request, every recording filter appends its tag as it passes, and the container chain appends
 * what it sees to reached. Comparing tags and reached shows which filters ran, in which order, and
 * whether the request got through to the end of the chain. The static block must set the filter
 * properties before the first KDCommonFilter is created, because the config classes read them only
 * once.
 */
package kd.bos.service.web.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import kd.bos.ha.manager.ServerManager;
import kd.bos.service.web.servlet.KServlet;
import kd.bos.thread.ThreadTruck;

/**
 * KDCommonFilter over the main kfilter.xml and the test file testfilters.xml (KFilterConfigFiles.config).
 */
class KDCommonFilterTest {

	static {
		// Read once, when KFilterConfig and KServletConfig load.
		System.setProperty("KFilterConfigFiles.config", "kd.bos.service.web.filter.testfilters.xml");
		System.setProperty("kfilter.overridden.filter-mapping", "/b/x,/c/*");
		System.setProperty("kfilter.urlPatternMapping.config", "/old/*=/a/*");
	}

	/**
	 * JUnit creates one instance per test method, so every test gets a fresh filter and an empty
	 * reached list.
	 */
	private final KDCommonFilter filter = new KDCommonFilter();

	/** The container chain; records the service mark and the active count it sees. */
	private final List<String> reached = new ArrayList<>();

	/**
	 * Each entry has the form mark/count: "true/1" is a marked service request with one request
	 * active, and "null/1" is an unmarked one.
	 */
	private final FilterChain containerChain = (req, rsp) -> reached
			.add(ThreadTruck.get(KDCommonFilter.ISMSERVICEREQUSET) + "/" + ServerManager.getManager().getActiveCount());

	@SuppressWarnings("unchecked")
	private List<String> run(String uri, FilterChain chain, MockHttpServletResponse response) throws Exception {
		// The request has no context path, so the URI is matched as given; the tags list is read
		// back after doFilter returns.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setAttribute("tags", new ArrayList<String>());
		filter.doFilter(request, response, chain);
		return (List<String>) request.getAttribute("tags");
	}

	private List<String> run(String uri) throws Exception {
		return run(uri, containerChain, new MockHttpServletResponse());
	}

	@Test
	void kfilterXmlRunsTraceAndExcelPreviewFilters() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ierp/excelpreview/x");
		request.setContextPath("/ierp");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Under the context path /ierp the excel preview filter answers with its failure text and
		// does not pass the request on, so reached stays empty.
		filter.doFilter(request, response, containerChain);
		assertNotNull(response.getHeader("traceId"));
		assertTrue(response.getContentAsString().contains("File preview failed."));
		assertTrue(reached.isEmpty());

		// /api/x goes through to the container chain, and the trace filter still adds its traceId
		// header.
		request = new MockHttpServletRequest("GET", "/ierp/api/x");
		request.setContextPath("/ierp");
		response = new MockHttpServletResponse();
		filter.doFilter(request, response, containerChain);
		assertNotNull(response.getHeader("traceId"));
		assertEquals(1, reached.size());
	}

	@Test
	void filtersRunByOrderWhereTheirPatternsMatch() throws Exception {
		// "first" is a plain servlet Filter; its duplicate name and the missing class are left out,
		// and a filter without filter-mapping runs nowhere but leaves the later ones loaded.
		assertEquals(List.of("first", "second", "mapped"), run("/a/x"));
		// The bare prefix /a is taken by the same filters as /a/x, /ab by none, and a .do request
		// only by second.
		assertEquals(List.of("first", "second", "mapped"), run("/a"));
		assertEquals(List.of(), run("/ab"));
		assertEquals(List.of("second"), run("/ab.do"));
		// All four runs reached the container chain, including those where no filter matched.
		assertEquals(4, reached.size());
	}

	@Test
	void filterMappingPropertyReplacesTheXmlPatterns() throws Exception {
		assertEquals(List.of("overridden"), run("/b/x"));
		assertEquals(List.of("overridden"), run("/c/z/1"));
		assertEquals(List.of(), run("/b/xy"));
	}

	@Test
	void kservletReplacesOnlyTheContainerChainEnd() throws Exception {
		// Only a chain whose toString starts with ChainEnd@ counts as the container's end that a
		// KServlet may replace.
		FilterChain chainEnd = new FilterChain() {
			@Override
			public void doFilter(ServletRequest request, ServletResponse response) {
				reached.add("chainEnd");
			}

			@Override
			public String toString() {
				return "ChainEnd@1";
			}
		};
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The servlet mapped at /a/servlet writes the body, and chainEnd is never called; the
		// filters still run before it.
		assertEquals(List.of("first", "second", "mapped"), run("/a/servlet", chainEnd, response));
		assertEquals("servlet", response.getContentAsString());
		assertTrue(reached.isEmpty());

		response = new MockHttpServletResponse();
		// The same path with a chain that is not named ChainEnd@ goes on to that chain, and no
		// servlet writes.
		run("/a/servlet", containerChain, response);
		assertEquals("", response.getContentAsString());
		assertEquals(1, reached.size());
	}

	@Test
	void serviceRequestsAreMarkedAndJoinTheProviderFilter() throws Exception {
		// The handshake and dispatch paths are marked as service requests and count as one active
		// request while the chain runs; only provider runs for them.
		assertEquals(List.of("provider"), run("/health/handShake"));
		assertEquals(List.of("provider"), run("/kdDispatchServiceFeign"));
		// The .do form is not a service path: it is unmarked and only second runs.
		assertEquals(List.of("second"), run("/kdDispatchServiceFeign.do"));
		assertEquals(List.of("true/1", "true/1", "null/1"), reached);
		// After each request the mark is removed from the thread and the active count is back to
		// zero.
		assertNull(ThreadTruck.get(KDCommonFilter.ISMSERVICEREQUSET));
		assertEquals(0, ServerManager.getManager().getActiveCount());

		// A web node serves no service requests unless web and services run in one process.
		System.setProperty("isWebNode", "true");
		try {
			assertEquals(List.of(), run("/health/handShake"));
		} finally {
			// Cleared in finally so the later tests see a node that is not a web node.
			System.clearProperty("isWebNode");
		}
		// The rejected handshake still reached the container chain, without the mark.
		assertEquals("null/1", reached.get(3));
	}

	/**
	 * A KFilter that reads its tag from the init parameter tag, appends it and always passes the
	 * request on, so it never ends the chain.
	 */
	public static class RecordingFilter implements KFilter {

		private String tag;

		@Override
		public void init(KFilterParam param) {
			tag = param.getInitParameter("tag");
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
				throws IOException, ServletException {
			((List<String>) request.getAttribute("tags")).add(tag);
			filterChain.doFilter(request, response);
		}
	}

	/** A servlet Filter, which KFilterConfig adapts; records its filter name. */
	public static class PlainFilter implements Filter {

		private String name;

		@Override
		public void init(FilterConfig config) {
			name = config.getFilterName();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
				throws IOException, ServletException {
			((List<String>) request.getAttribute("tags")).add(name);
			filterChain.doFilter(request, response);
		}
	}

	/**
	 * A KServlet that answers with the body "servlet"; it stands in for the chain end in the test
	 * above.
	 */
	public static class AnswerServlet implements KServlet {

		@Override
		public void service(ServletRequest request, ServletResponse response) throws IOException {
			response.getWriter().write("servlet");
		}
	}
}
