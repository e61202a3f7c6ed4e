/*
 * Serves the trace.html page from the classpath under the path given at construction. Before
 * sending, it replaces the page's {baseUrl} placeholder with a path taken from the request's home
 * URL. Absolute home URLs lose their scheme, host and port. Other values are cut just after
 * "/traces".
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UrlUtils;

public class TraceHandler  extends AbstractHttpHandler {
   private final String path;

   public TraceHandler(String path) {
      this.path = path;
   }



    @Override
   protected void handle0(HttpExchange exchange) throws IOException {
		final Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", "text/html; charset=UTF-8");
	  
		String baseUrl = UrlUtils.getHomeUrl(exchange, "tc");
		// For an absolute URL, everything up to and including "//" is dropped, and then everything
		// before the next slash. What remains is the path part only, such as /app/tc.
		if (baseUrl.toLowerCase().startsWith("http")) {
			baseUrl = baseUrl.substring(baseUrl.indexOf("//") + 2);
			baseUrl = baseUrl.substring(baseUrl.indexOf('/'));
		} else {
			// A "/traces" found at position 0 leaves the value unchanged. Otherwise the value is
			// kept up to and including that slash, so a/b/traces/c becomes a/b/.
			int pos = baseUrl.indexOf("/traces");
			if (pos > 0) {
				baseUrl = baseUrl.substring(0, pos + 1);
			}
		}
	  
		// The resource is looked up through MetricHandler's class, so the path is resolved by that
		// class's loader.
		try (final InputStream in = MetricHandler.class.getResourceAsStream(path + "/trace.html")) {
				try(OutputStream os = exchange.getResponseBody()){
			
			byte[] response = readBytes(in);
			response = replaceIndex(response, baseUrl);
			// The length is taken after replaceIndex, because the substitution changes the byte
			// count. The status sent is 202.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
			os.write(response);
			exchange.close();
		}
	  }
   }

   private byte[] replaceIndex(byte[] response, String baseUrl) throws UnsupportedEncodingException {
      String text = new String(response, "UTF-8");
      text = text.replace("{baseUrl}", baseUrl);
      return text.getBytes("UTF-8");
   }

   private byte[] readBytes(InputStream input) throws IOException {
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
         int thisLine;
         // Copies the stream one byte at a time until read returns -1.
         while ((thisLine = input.read())!=-1) {
            bos.write(thisLine);
         }

         bos.flush();
         return bos.toByteArray();
      }
   }
}
