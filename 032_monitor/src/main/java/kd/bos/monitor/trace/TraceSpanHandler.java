/*
 * Proxies a span query to Zipkin. It calls the configured spans API (default /api/v1/spans), and
 * if the request has a serviceName query parameter, appends it URL-encoded. The Zipkin reply is
 * returned as JSON with status 202. Fetch failures surface as IOException.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;

/**
 * 处理前端某个调用链的 具体详情数据
 */

public class TraceSpanHandler extends AbstractHttpHandler {
	/**
	 * Both values are read once at class load, so changing the properties later has no effect. The
	 * spans key is read as "monitor.zipkin.spansApi".
	 */
	private static String zipkinurl = null;
	private static String spansApi = null;
	
	static {
		zipkinurl = System.getProperty("monitor.zipkin.url");
		/** 接口路径支持可配置 */
		spansApi = System.getProperty("monitor.zipkin.spansApi", "/api/v1/spans");
	}
	
	public TraceSpanHandler() {

	}
	
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String reqPath = exchange.getRequestURI().getPath();
		
		int lastindex = reqPath.lastIndexOf('/');
		reqPath.substring(lastindex + 1);
		// The target URL is built only from the static settings and the optional serviceName;
		// nothing from the request path is added to it.
		String url = zipkinurl + spansApi;
		String tracestr = null;
      final Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
      if (params.get("serviceName") != null) {
         // For example, serviceName "a b" is appended as ?serviceName=a+b. A request without the
         // parameter queries spans unfiltered.
         url += "?serviceName=" + URLEncoder.encode(params.get("serviceName"), "UTF-8");
      }
		try {
			tracestr = TraceSourcePicker.get(url);
		} catch (Exception ex) {
			// Exceptions from the picker, including the blank-URL RuntimeException, are rethrown
			// as IOException.
			throw new IOException(ex);
		}
		
		OutputStream os = null;
		byte[] response = tracestr.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
		
		os = exchange.getResponseBody();
		os.write(response);
		
		exchange.close();
	}
	}
