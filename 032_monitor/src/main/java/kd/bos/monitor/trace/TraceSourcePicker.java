/*
 * Fetches a URL by HTTP GET with Apache HttpClient and returns the body as a UTF-8 string. The
 * trace handlers use it to pull data from Zipkin. A new client is built and closed on each call.
 * It honours system proxy properties and uses 5-second connect and connection-request timeouts.
 */
package kd.bos.monitor.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.util.StringUtil;

public class TraceSourcePicker {
	private static final int HTTP_STATUS_OK = 200;
	
	public static String get(String url) throws IOException {
		// A blank URL is rejected with a RuntimeException rather than an IOException. Callers that
		// catch Exception wrap it.
		if (StringUtil.isBlank(url)) {
			throw new RuntimeException("trace source url is null");
		}
		try (CloseableHttpClient client = HttpClientBuilder.create()
				.useSystemProperties()
				.setDefaultRequestConfig(RequestConfig.custom()
						.setConnectionRequestTimeout(5000)
						.setConnectTimeout(5000)
						.build())
				.build()) {
			HttpGet get = new HttpGet(url);
			// Because gzip is advertised in this header, getContent must handle a compressed body.
			get.setHeader("Accept-Encoding", "gzip, deflate, sdch");
			HttpResponse response = client.execute(get);
			// Any status other than 200, including other 2xx codes, raises an IOException carrying
			// the response's toString.
			if (HTTP_STATUS_OK != response.getStatusLine().getStatusCode()) {
				StringBuilder sb = new StringBuilder("Invalide response from ");
				sb.append(response.toString());
				throw new IOException(sb.toString());
			}
			HttpEntity resEntity = response.getEntity();
			Header respHeader = resEntity.getContentEncoding();
			return  getContent(respHeader, resEntity);
		}
	}

	private static String getContent(Header respHeader, HttpEntity resEntity) throws IOException {
		// Only gzip and x-gzip, matched case-insensitively, are decompressed. Any other or absent
		// encoding is read as plain UTF-8 text.
		if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
			GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
			String result = EntityUtils.toString(gzipEntity,"UTF-8");
			return result;
		} else  {
			try (InputStream in = resEntity.getContent();
			     InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
				 BufferedReader reader = new BufferedReader(inputStreamReader)) {
				StringBuilder builder = new StringBuilder();
				String line;
				// readLine strips line terminators, so a multi-line body is joined with no
				// separators between lines.
				while((line = reader.readLine()) != null) {
					builder.append(line);
				}

				return builder.toString();
			}
		}
	}
}
