/*
 * Relays the service list from the configured trace backend to the caller. handle0 reads both
 * system properties on every request, so changes take effect without a restart. It fetches through
 * TraceSourcePicker.get and writes the reply with its length fixed up front.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * 获取所有的serviceId
 */
public class TraceServiceHandler extends AbstractHttpHandler {

	public TraceServiceHandler() {

	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// Fetches the service list from monitor.zipkin.url + serviceApi, default
		// "/api/v1/services". The reply body is passed through as UTF-8 JSON.
		String zipkinurl = System.getProperty("monitor.zipkin.url");
		/** 接口路径支持可配置 */
		String serviceApi = System.getProperty("monitor.zipkin.serviceApi", "/api/v1/services");

		String reqPath = exchange.getRequestURI().getPath();
	  
		int lastindex = reqPath.lastIndexOf('/');
		reqPath.substring(lastindex + 1);
		String url = zipkinurl + serviceApi;
		String tracestr = null;
		try {
		  // get can throw RuntimeException or IOException, and both are caught and rethrown as
		  // IOException so handle0 keeps its signature.
		  tracestr = TraceSourcePicker.get(url);
		} catch (Exception ex) {
	      throw new IOException(ex);
	   }
	  
		OutputStream os = null;
		byte[] response = tracestr.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		// The length comes from the encoded bytes, so multi-byte UTF-8 text is counted correctly.
		// The status sent is 202 (Accepted), not 200.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
	  
		os = exchange.getResponseBody();
		os.write(response);
	  
		exchange.close();
   }
}
