/*
 * Covers several network helpers. WebPortUtil takes the web port from system properties.
 * NetAddressUtils searches for a free port, finds the local IP and reads the client address from
 * proxy headers. RevProxyUtil takes the tenant code from a header, the host name or the
 * configuration. SafeLogUtils logs through the class's logger, and PropertiesUtil does file
 * lookups. A dynamic proxy stands in for HttpServletRequest.
 */
package kd.bos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class NetAndPortUtilsTest {

	/** A request answering the given headers, server name and remote address. */
	private static HttpServletRequest request(Map<String, String> headers, String serverName, String remoteAddr) {
		// Only three methods are answered; any other gets null, which throws NullPointerException
		// if that method returns a primitive.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getHeader":
						return headers.get((String) a[0]);
					case "getServerName":
						return serverName;
					case "getRemoteAddr":
						return remoteAddr;
					default:
						return null;
					}
				});
	}

	@Test
	void webPortIsSetOnceAndFallsBackToServerPort() {
		// Cleared first so that values left by other tests cannot decide the port.
		System.clearProperty("webserver.port");
		System.clearProperty("JETTY_WEB_PORT");
		System.setProperty("server.port", "8123");
		// With neither webserver.port nor JETTY_WEB_PORT set, the port falls back to server.port.
		assertEquals("8123", WebPortUtil.getWebPort());
		WebPortUtil.setWebPortIfEmpty("9001");
		// The second call changes nothing once the port is set, and the first call also wrote
		// JETTY_WEB_PORT.
		WebPortUtil.setWebPortIfEmpty("9002");
		assertEquals("9001", WebPortUtil.getWebPort());
		assertEquals("9001", System.getProperty("JETTY_WEB_PORT"));
		System.clearProperty("webserver.port");
		System.clearProperty("JETTY_WEB_PORT");
		System.clearProperty("server.port");
	}

	@Test
	void availablePortSkipsABoundPort() throws Exception {
		// The socket stays bound for the whole call, so the search must pass over its port and
		// return a higher one.
		try (ServerSocket used = new ServerSocket(0)) {
			assertTrue(NetAddressUtils.getAvailablePort(used.getLocalPort()) > used.getLocalPort());
		}
		assertTrue(NetAddressUtils.getLocalIpAddress().length() > 0);
	}

	@Test
	void remoteHostSkipsUnknownProxyHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("X-Forwarded-For", "unknown");
		headers.put("Proxy-Client-IP", "10.1.2.3");
		// The "unknown" value of X-Forwarded-For is skipped in favour of Proxy-Client-IP; with no
		// headers at all, the remote address is used.
		assertEquals("10.1.2.3", NetAddressUtils.getRemoteHost(request(headers, null, "10.9.9.9")));
		assertEquals("10.9.9.9", NetAddressUtils.getRemoteHost(request(new HashMap<>(), null, "10.9.9.9")));
	}

	@Test
	void tenantCodeFollowsTheConfiguredSource() {
		Map<String, String> headers = new HashMap<>();
		headers.put(RevProxyUtil.VAR_TENANTALIAS, "t1");
		HttpServletRequest req = request(headers, "acme.cloud.example.com", null);
		System.setProperty(RevProxyUtil.TENANT_CODE_TYPE_KEY, "header");
		System.setProperty(RevProxyUtil.DOMAINURL, "https://{tenantCode}.example.com");
		// The header's tenant code replaces {tenantCode} in DOMAINURL, and a trailing '/' is
		// added.
		assertEquals("https://t1.example.com/", RevProxyUtil.getURLContextPath(req));
		System.setProperty(RevProxyUtil.TENANT_CODE_TYPE_KEY, "subdomain");
		// For acme.cloud.example.com, the subdomain type yields "cloud" and the domain type yields
		// "example".
		assertEquals("cloud", RevProxyUtil.getTenantCode(req));
		System.setProperty(RevProxyUtil.TENANT_CODE_TYPE_KEY, "domain");
		assertEquals("example", RevProxyUtil.getTenantCode(req));
		// unset type: the tenant code comes from the configuration
		System.clearProperty(RevProxyUtil.TENANT_CODE_TYPE_KEY);
		System.setProperty(RevProxyUtil.DOMAINTENANTCODE, "cfg");
		assertEquals("cfg", RevProxyUtil.getTenantId(req));
		System.clearProperty(RevProxyUtil.DOMAINTENANTCODE);
		System.clearProperty(RevProxyUtil.DOMAINURL);
	}

	@Test
	void safeLogWritesToTheClassLogger() {
		Logger logger = (Logger) LoggerFactory.getLogger(NetAndPortUtilsTest.class);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		// A logback appender drops events until it is started.
		appender.start();
		logger.addAppender(appender);
		SafeLogUtils.error(NetAndPortUtilsTest.class, "boom", new IllegalStateException("x"));
		// Detached before the assertions, so no later log lines reach the list.
		logger.detachAppender(appender);
		assertEquals("boom", appender.list.get(0).getMessage());
		assertEquals("x", appender.list.get(0).getThrowableProxy().getMessage());
	}

	@Test
	void propertiesFilesAreRead() {
		assertEquals("BOS", PropertiesUtil.getAppIdName("Bos"));
		// Unknown names and keys give null instead of throwing.
		assertNull(PropertiesUtil.getAppIdName("nosuchapp"));
		assertNull(PropertiesUtil.getConstant("nosuchkey"));
	}
}
