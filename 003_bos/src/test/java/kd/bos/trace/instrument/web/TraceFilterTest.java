/*
 * Runs TraceFilter.doFilter against JDK dynamic proxies for the servlet request and response. The
 * filter chain records whichever span is current while it runs. The filter opens a root WebRequest
 * span, writes its trace id into a traceId response header and closes the span before returning. A
 * valid client traceId header is reused and an invalid one is replaced. Plain static files pass
 * through untraced, while /kdctlres/plugin.js is still traced.
 */
package kd.bos.trace.instrument.web;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

class TraceFilterTest {

	/**
	 * Collects headers set through addHeader on the proxied response, and JUnit's per-test
	 * instances give each test an empty map.
	 */
	private final Map<String, String> responseHeaders = new HashMap<>();

	@BeforeAll
	static void enable() {
		// Set once for the whole class and not cleared in this class.
		System.setProperty("gov.trace.enable", "true");
	}

	/** A request to the path with the given traceId header (may be null). */
	private static HttpServletRequest request(String path, String traceIdHeader) {
		// The proxy answers only the servlet path, the request URL, the traceId header and an
		// empty parameter map, and every other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(TraceFilterTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getServletPath":
						return path;
					case "getRequestURL":
						return new StringBuffer("http://localhost" + path);
					case "getHeader":
						// Only the traceId header has a value, and any other header name gives
						// null.
						return "traceId".equals(a[0]) ? traceIdHeader : null;
					case "getParameterMap":
						return Collections.emptyMap();
					default:
						return null;
					}
				});
	}

	private HttpServletResponse response() {
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					if ("addHeader".equals(m.getName())) {
						responseHeaders.put((String) a[0], (String) a[1]);
					}
					// Every response method other than addHeader does nothing and returns null.
					return null;
				});
	}

	@Test
	void requestGetsRootSpanAndTraceIdHeader() throws Exception {
		AtomicReference<TraceSpan> seen = new AtomicReference<>();
		FilterChain chain = (req, rsp) -> seen.set(Tracer.getCurrentSpan());
		new TraceFilter().doFilter(request("/form/getConfig.do", null), response(), chain);
		String traceId = responseHeaders.get("traceId");
		assertNotNull(traceId);
		// The span seen inside the chain is the filter's root: it has type WebRequest, no parents,
		// and the trace id the header reports.
		assertEquals("WebRequest", seen.get().getType());
		assertEquals(traceId, seen.get().getInnerSpan().traceIdString());
		assertTrue(seen.get().getInnerSpan().getParents().isEmpty());
		// Nothing is current once doFilter returns, so the filter closed its span.
		assertFalse(Tracer.isTracing());
	}

	@Test
	void validClientTraceIdIsKeptAndBadOneReplaced() throws Exception {
		AtomicReference<TraceSpan> seen = new AtomicReference<>();
		FilterChain chain = (req, rsp) -> seen.set(Tracer.getCurrentSpan());
		new TraceFilter().doFilter(request("/a.do", "1a2b"), response(), chain);
		// A hex client id like 1a2b is kept as is and parsed into trace id 0x1a2b.
		assertEquals("1a2b", responseHeaders.get("traceId"));
		assertEquals(0x1a2bL, seen.get().getInnerSpan().getTraceId());

		new TraceFilter().doFilter(request("/a.do", "xyz"), response(), chain);
		// "xyz" is not hex, so a new trace id is generated and both the header and the span use
		// it.
		assertNotEquals("xyz", responseHeaders.get("traceId"));
		assertEquals(responseHeaders.get("traceId"), seen.get().getInnerSpan().traceIdString());
	}

	@Test
	void staticFilesPassWithoutSpanButPluginDownloadsAreTraced() throws Exception {
		AtomicReference<TraceSpan> seen = new AtomicReference<>();
		FilterChain chain = (req, rsp) -> seen.set(Tracer.getCurrentSpan());
		new TraceFilter().doFilter(request("/js/app.js", null), response(), chain);
		// For a plain .js path the chain ran with no current span and no header was added.
		assertNull(seen.get());
		assertTrue(responseHeaders.isEmpty());

		// A .js file under /kdctlres is traced and gets a traceId header.
		new TraceFilter().doFilter(request("/kdctlres/plugin.js", null), response(), chain);
		assertNotNull(seen.get());
		assertNotNull(responseHeaders.get("traceId"));
	}
}
