/*
 * Serves the static files of the trace UI from the classpath. The part of the request path after
 * the context string is mapped onto resources under the base path, and "/" maps to /index.html.
 * The content type is chosen by file extension. Pages ending in /index.html get their {baseUrl}
 * placeholder replaced before sending. A missing resource gets a 404 with an empty body.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;

public class TraceResourceHandler extends AbstractHttpHandler {

   private static final String HEADER = "Content-Type";

   private final String path;
   private String context;

   /**
    * context is the marker searched for in the request path. Only what follows it selects the
    * resource.
    */
   public TraceResourceHandler(String path, String context, Map<String, String> variables) {
      this.path = path;
      this.context = context;
   }

   
   @Override
   protected void handle0(HttpExchange exchange) throws IOException {
      URI uri = exchange.getRequestURI();
      final Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
      String reqPath = uri.getPath();
      // With context "/tc", the request /app/tc/js/a.js becomes /js/a.js. With context "/tc/", the
      // remainder js/a.js gets a leading slash added below.
      int pos = reqPath.indexOf(context);
      reqPath =  reqPath.substring(pos +context.length());
      if (!reqPath.startsWith("/")) {
         reqPath = "/" + reqPath;
      }
      
      if ("/".equals(reqPath)) {
         reqPath = "/index.html";
      }

      // A path containing ".." is never looked up and is answered as not found.
      try (final InputStream in = reqPath.contains("..") ? null : MetricHandler.class.getResourceAsStream(path + reqPath)) {
         try (OutputStream os = exchange.getResponseBody()) {
            if (in == null) {
               exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, 0);
               exchange.close();
            } else {
               // Extensions not listed here leave Content-Type unset. .properties files are sent
               // as text/html.
               if (reqPath.endsWith(".js")) {
                  exchange.getResponseHeaders().set(HEADER, "text/javascript; charset=UTF-8");
               } else if (reqPath.endsWith(".css")) {
                  exchange.getResponseHeaders().set(HEADER, "text/css; charset=UTF-8");
               } else if (reqPath.endsWith(".html")) {
                  exchange.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
               } else if (reqPath.endsWith(".json")) {
                  exchange.getResponseHeaders().set(HEADER, "application/json; charset=UTF-8");
               } else if (reqPath.endsWith(".properties")) {
                  exchange.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
               }
               // This applies the same absolute-URL reduction as the page handler. Unlike that
               // handler, a non-absolute value is kept as it is.
               String baseUrl = UrlUtils.getHomeUrl(exchange, "tc");
	           if (baseUrl.toLowerCase(Locale.ENGLISH).startsWith("http")) {
		           baseUrl = baseUrl.substring(baseUrl.indexOf("//") + 2);
		           baseUrl = baseUrl.substring(baseUrl.indexOf('/'));
	           }
               byte[] response = readBytes(in);
               // Only files named index.html, in any directory, are rewritten. All other resources
               // pass through byte for byte.
               if (reqPath.endsWith("/index.html")) {
                  response = replaceIndex(response, params, baseUrl);
               }
               // The status is 202, and the length is that of the possibly rewritten body.
               exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, response.length);
               os.write(response);
               exchange.close();
            }
         }
      }
   }

   private byte[] replaceIndex(byte[] response, Map<String, String> params, String baseUrl) throws UnsupportedEncodingException {
      String text = new String(response, "UTF-8");
      //替换后台地址占位符
      text = text.replace("{baseUrl}", baseUrl);
      // Every occurrence of {baseUrl} is replaced, not only the first.
      return text.getBytes("UTF-8");
   }

   
   private byte[] readBytes(InputStream input) throws IOException {
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
         int thisLine;
         while ((thisLine = input.read())!=-1) {
            bos.write(thisLine);
         }

         bos.flush();
         return bos.toByteArray();
      }
   }
}
