/*
 * Forwards a monitoring request to another service node. The part of the request path after the
 * placeholder is read as host, port and path, and the host must match the IP of a registered
 * service. The body is fetched with the proxy marker header and written back as JSON. Both the
 * fetched body and any error message go through cleanXSSResponse, and the exchange is closed on
 * every path.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * <pre>
 * eye代理
 * 访问地址：
 * .../abc/realservice-ip:port/path
 * 由realserviceip:port的http响应组织
 * </pre>
 */
public class EyeProxyHandler2  extends AbstractHttpHandler {

	private static final String PLACEHOLDER = "/abc/";
	/**
	 * Read timeout in seconds, taken from a system property with a default of 60; it is multiplied
	 * by 1000 before being passed to the client.
	 */
	private static final int readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout","60"));

	/***
	 * 
	 * 响应信息
	 */
	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String reqPath = uri.getPath();
		int pos = reqPath.indexOf(PLACEHOLDER);
		reqPath = "http://" + reqPath.substring(pos + PLACEHOLDER.length());

		try {
			if(!isAccessUrl(reqPath)) {
				throw new RuntimeException("proxy target ip is forbidden.");
			}
			
			HashMap<String, String> proxyHeader = new HashMap<>();
			proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);

			String response = EyeHttpClients.get(reqPath, proxyHeader, 5000, readtimeout * 1000);
			response = cleanXSSResponse(response);
			// 写数据
			writeJson(response, exchange);
		} catch (Exception e) {
			String msg = cleanXSSResponse(e.getMessage());
			writeHtml(msg, exchange);
		}
		
		exchange.close();
	}
	
	private boolean isAccessUrl(String url) {
		String host = getHost(url);
		if (host == null) {
			return false;
		}
		List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
		boolean isAccess = false;
		for(ServiceInfo info : serviceList) {
			// Access needs an exact string match with a registered IP; a host name never matches
			// an IP.
			if(host.equals(info.getIp())) {
				isAccess = true;
				break;
			}
		}
		
		return isAccess;
		
	}

	private static String getHost(String url) {
		try {
			String rest = url.substring(url.indexOf("://") + 3);
			int end = rest.length();
			for (char c : new char[] {'/', '?', '#'}) {
				int i = rest.indexOf(c);
				if (i >= 0 && i < end) {
					end = i;
				}
			}
			// The text after the scheme is cut at the first '/', '?' or '#' and URI parses only
			// the authority. For [::1]:8080 the host comes back as [::1], and the brackets are
			// stripped so it can match a bare IPv6 string; a parse failure yields null and denies
			// access.
			String host = new URI("http://" + rest.substring(0, end)).getHost();
			if (host != null && host.startsWith("[") && host.endsWith("]")) {
				host = host.substring(1, host.length() - 1);
			}
			return host;
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
