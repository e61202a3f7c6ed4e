/*
 * Sends one GET or JSON POST and returns the response body as UTF-8 text. Each public method
 * builds an HttpClient request, applies the optional headers, and hands it to execute. execute
 * opens a new default client for that single call and closes both the client and the response
 * afterwards. The status code is not checked, so error bodies come back as text too.
 */
package kd.bos.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 请求工具
 */
public class HttpClientUtils {

    /**
     * 以 JSON 请求体 POST, 返回响应体文本
     */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpPost post = new HttpPost(url);
        if (header != null) {
            // setHeader replaces any earlier value for the same name. A null map adds nothing.
            header.forEach(post::setHeader);
        }
        // The JSON is sent with the application/json content type and its UTF-8 charset.
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post);
    }

    /**
     * GET, 参数拼在查询串上, 返回响应体文本
     */
    public static String get(String url, Map<String, String> header, Map<String, Object> params) throws IOException {
        HttpGet get;
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach((k, v) -> builder.addParameter(k, v == null ? null : String.valueOf(v)));
            }
            get = new HttpGet(builder.build());
        } catch (URISyntaxException e) {
            // The syntax error is wrapped, so callers deal with a single IOException type.
            throw new IOException(e);
        }
        if (header != null) {
            header.forEach(get::setHeader);
        }
        return execute(get);
    }

    private static String execute(HttpRequestBase request) throws IOException {
        // A new client per call means no connections are reused between calls. try-with-resources
        // closes the response, then the client.
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(request)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
