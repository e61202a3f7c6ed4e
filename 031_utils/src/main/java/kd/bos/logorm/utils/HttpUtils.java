/*
 * Sends one request through the Elasticsearch client carried by an HttpRequest and wraps the
 * outcome in an HttpResponse rather than throwing, so callers check its success flag.
 */
package kd.bos.logorm.utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;

public class HttpUtils {

    private HttpUtils() {

    }

    public static HttpResponse request(HttpRequest request) {
        try {
            Response esResponse = request.getClient().performRequest(request.getESRequest());
            String rspString = null;
            HttpEntity httpEntity = esResponse.getEntity();
            if (httpEntity != null) {
                rspString = EntityUtils.toString(httpEntity);
            }
            // Only exactly 200 counts as success, so a 201 or 204 is reported as failed even with
            // a body.
            if (esResponse.getStatusLine().getStatusCode() == 200) {
                return new HttpResponse(true, "success", null,
                        rspString, null, esResponse.getStatusLine(), esResponse.getHost());
            } else {
                return new HttpResponse(false, "fail,status code: " + esResponse.getStatusLine().getStatusCode(), null,
                        rspString, null, esResponse.getStatusLine(), esResponse.getHost());
            }
        } catch (IOException | IllegalStateException e) {
            // The failure carries only the message and exception; body, status line and host are
            // null.
            return new HttpResponse(false, e.getMessage(), e, null, null, null, null);
        }

    }
}
