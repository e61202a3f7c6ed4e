/*
 * Opens a MemSpanTrace for an outgoing HTTP call made through Apache HttpClient or jsoup. The span
 * is returned in a one-element AutoCloseable array so the caller can close it when the call ends.
 */
package kd.bos.trace.instrument;

import java.net.URL;

import kd.bos.trace.tracer.MemSpanTrace;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;
import org.jsoup.Connection;

public class InstrumentFactory {

	public static AutoCloseable[] getInstruments(String type, String method, HttpHost target, HttpRequest request,
			HttpContext context) {		
		String uri = "";
		if (request != null) {

			// take the actual HTTP method from the request when available
			if (request instanceof HttpRequestBase) {
				method = ((HttpRequestBase) request).getMethod();

			}
			uri = request.getRequestLine().getUri();
		}
		// The span is named by the HTTP method, e.g. "GET" from an HttpGet; the url tag stays
		// empty when there is no request.
		MemSpanTrace span = MemSpanTrace.create("HttpClient", method);
		span.addTag("url", uri);		
		return new AutoCloseable[] { span };
	}

	public static AutoCloseable[] getInstruments(String type, Connection.Request request) {
		// These defaults apply when request is null, and then no url tag is added; a request with
		// no URL is tagged "null".
		String methodStr = "execute";
		String urlStr = "none";
		if (null != request) {
			Connection.Method m = request.method();
			methodStr = m.name();
			URL url = request.url();
			urlStr = url == null ? "null" : url.toString();
		}
		MemSpanTrace span = MemSpanTrace.create("jsoup", methodStr);
		if (null != request) {
			span.addTag("url", urlStr);
		}
		return new AutoCloseable[] { span };
	}

}
