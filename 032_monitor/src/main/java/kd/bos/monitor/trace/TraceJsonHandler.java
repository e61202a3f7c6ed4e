/*
 * Proxies a single trace lookup. It takes the trace id from the last segment of the request path
 * and fetches that trace from the Zipkin server given by monitor.zipkin.url plus the trace API
 * path (default /api/v1/trace/). The reply is returned as JSON with status 202.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * 调用链的json数据
 */
public class TraceJsonHandler extends AbstractHttpHandler {

	public TraceJsonHandler() {

	}
	
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {

		String zipkinurl = System.getProperty("monitor.zipkin.url");
		/** 接口路径支持可配置 */
		String traceApi = System.getProperty("monitor.zipkin.traceApi", "/api/v1/trace/");
	  
	  String reqPath = exchange.getRequestURI().getRawPath();
	  int lastindex = reqPath.lastIndexOf('/');
	  // A raw path ending in /trace/abc123 gives traceId abc123. Because the raw path is used,
	  // percent-encoding passes through unchanged.
	  String traceId = reqPath.substring(lastindex + 1);
	  String url = zipkinurl + traceApi + traceId;
	  String tracestr = null;
	  try {
		  tracestr = TraceSourcePicker.get(url);
	  } catch (Exception ex) {
		  // Any failure is rethrown as IOException, including the RuntimeException the picker
		  // throws for a blank URL.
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
