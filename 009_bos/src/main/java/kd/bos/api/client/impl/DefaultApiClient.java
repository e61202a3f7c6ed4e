/*
 * Sends ApiRequest objects over HTTP through one Apache HttpClient, which the constructor builds
 * from the Option timeouts. It can return the result directly (execute) or hand it to a callback
 * (asynExecute). Both paths run the request through wrapRequest, choose a GET or POST handler from
 * the request method, and build the URL with completeUrl. They merge headers and cookies and turn
 * the response into an ApiResult, which passes through wrapResult before it is returned or given
 * to the callback. Subclasses change behaviour only through the three protected hooks. Transport
 * and read failures are logged and come back inside an ApiResult instead of being thrown.
 */
package kd.bos.api.client.impl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.api.client.ApiCallback;
import kd.bos.api.client.ApiClient;
import kd.bos.api.client.ApiRequest;
import kd.bos.api.client.ApiResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class DefaultApiClient extends ApiClient {

    private static Log logger = LogFactory.getLog(DefaultApiClient.class);

    private HttpClient client;
    /**
     * Never null after construction; the constructors replace a null argument with a default
     * Option.
     */
    private Option option;

    protected DefaultApiClient() {
        // Passing null makes the other constructor use a new default Option.
        this(null);
    }

    protected DefaultApiClient(Option option) {
        this.option = option == null ? new Option() : option;
        // Must run after option is assigned, because the request config reads its timeouts.
        initHttpClient();
    }

    private void initHttpClient() {
        // The connect timeout serves both as the pool lease timeout and as the socket connect
        // timeout; readTimeout becomes the socket read timeout. useSystemProperties lets JVM
        // properties such as proxy settings apply.
        client = HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(option.connectTimeout)
                        .setConnectTimeout(option.connectTimeout).setSocketTimeout(option.readTimeout).build())
                .build();
    }

    public Option getOption() {
        return option;
    }

    /**
     * Hook run before dispatch on both the sync and async paths; by default it returns the request
     * unchanged.
     */
    protected ApiRequest wrapRequest(ApiRequest request) {
        return request;
    }

    protected ApiResult wrapResult(ApiResult result) {
        return result;
    }

    @Override
    public ApiResult execute(ApiRequest request) {
        request = wrapRequest(request);
        ApiResult result = _execute(request);
        return wrapResult(result);
    }

    private ApiResult _execute(ApiRequest request) {
        // Only POST and GET are handled; any other method makes execute return null without
        // sending anything.
        switch (request.getMethod()) {
            case POST:
                return post(request);
            case GET:
                return get(request);
        }

        return null;
    }

    /**
     * Hook that turns the request URL into the one actually sent; GET and POST both call it.
     */
    protected String completeUrl(String url) {
        return url;
    }

    /**
     * Only GET uses this, so POST ignores query parameters. URIBuilder appends each entry as an
     * encoded query pair, so "a/b" with {x=1} becomes "a/b?x=1". A malformed URL is rethrown as
     * KDException apiCommon.
     */
    private String buildUrl(ApiRequest request) {
        Map<String, String> map = request.getParameters();
        if (map == null) {
            return completeUrl(request.getUrl());
        }
        try {
            URIBuilder builder = new URIBuilder(completeUrl(request.getUrl()));
            for (Map.Entry<String, String> entry : map.entrySet()) {
                builder.addParameter(entry.getKey(), entry.getValue());
            }
            return builder.toString();
        } catch (URISyntaxException e) {
            throw new KDException(e, BosErrorCode.apiCommon);
        }

    }

    /**
     * Merges cookies into a single Cookie header. Each cookie entry becomes "k=v;", and any header
     * named exactly "Cookie" (case-sensitive) is appended to the same text instead of being added
     * on its own. For example, cookies {a=1} and header Cookie "b=2" give "a=1;b=2". The header is
     * added only if that text is non-empty.
     */
    private void buildHeader(ApiRequest request, HttpUriRequest get) {
        StringBuilder cookieValue = new StringBuilder();
        Map<String, String> map = request.getCookies();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                cookieValue.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
        }

        map = request.getHeaders();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                if (!"Cookie".equals(key)) {
                    get.addHeader(key, entry.getValue());
                } else {
                    cookieValue.append(entry.getValue());
                }
            }

        }
        if (cookieValue.length() > 0) {
            get.addHeader("Cookie", cookieValue.toString());
        }

    }

    private ApiResult get(ApiRequest request) {
        String url = buildUrl(request);
        HttpUriRequest get = new HttpGet(url);
        buildHeader(request, get);
        try {
            // Any exception, including connection and timeout errors, is logged and returned as an
            // error ApiResult rather than thrown.
            HttpResponse response = client.execute(get);
            return buildResult("GET", url, response);
        } catch (Exception e) {
            logError("GET", url, e);
            return buildResult(e);
        }
    }

    private void logError(String method, String url, Throwable t) {
        logger.error("Error in http client '" + method + "' call of url:" + url, t);
    }

    private void get(ApiRequest request, ApiCallback callback) {
        String url = buildUrl(request);
        HttpUriRequest get = new HttpGet(url);
        buildHeader(request, get);
        asynCall("GET", url, get, callback);
    }

    private ApiResult buildResult(Exception e) {
        return new ApiResult(e);

    }

    private Map<String, String> buildHeaderMap(Header[] headers) {
        Map<String, String> map = new HashMap<>(headers.length);
        for (Header header : headers) {
            map.put(header.getName(), header.getValue());
        }
        return map;
    }

    /**
     * Only status 200 counts as success, so other 2xx codes also come back as an
     * HttpResponseException result.
     */
    private ApiResult buildResult(String method, String url, HttpResponse response) {
        ApiResult result = null;

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity resEntity = response.getEntity();
            try {
                // If reading the body fails, the error result still receives the response headers
                // below.
                String data = EntityUtils.toString(resEntity);
                result = new ApiResult(data);
            } catch (IOException e) {
                logError(method, url, e);
                result = buildResult(e);
            }
            Header[] headers = response.getAllHeaders();
            // Header names go into a map, so for repeated names only the last value is kept.
            if (headers != null && headers.length > 0) {
                result.setHeaders(buildHeaderMap(headers));
            }
            return result;
        }
        try {
            // Draining the entity releases the connection back to the client even though the body
            // is discarded.
            EntityUtils.consume(response.getEntity());
        } catch (IOException e) {
            logError(method, url, e);
        }

        return new ApiResult(new HttpResponseException(response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase()));

    }

    @SuppressWarnings("deprecation")
    private void post(ApiRequest request, ApiCallback callback) {
        String url = completeUrl(request.getUrl());
        HttpPost post = new HttpPost(url);
        buildHeader(request, post);
        StringEntity entity = new StringEntity(request.getPostData(), request.getContentType());
        post.setEntity(entity);
        asynCall("POST", url, post, callback);
    }

    /**
     * HttpClient calls the handler on the calling thread and releases the response when the
     * handler returns. The callback has therefore already run when this method returns.
     */
    private void asynCall(final String method, final String url, HttpUriRequest r, final ApiCallback callback) {
        try {
            client.execute(r, new ResponseHandler<String>() {

                @Override
                public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    callback.response(buildResult(method, url, response));
                    return null;
                }
            });
        } catch (Exception e) {
            logError(method, url, e);
            callback.response(new ApiResult(e));
        }

    }

    @SuppressWarnings("deprecation")
    private ApiResult post(ApiRequest request) {
        String url = completeUrl(request.getUrl());
        HttpPost post = new HttpPost(url);
        buildHeader(request, post);
        StringEntity entity = new StringEntity(request.getPostData(), request.getContentType());
        post.setEntity(entity);
        try {
            HttpResponse response = client.execute(post);
            return buildResult("POST", url, response);
        } catch (Exception e) {
            logError("POST", url, e);
            return buildResult(e);
        }
    }

    @Override
    public void close() {
        if (client != null) {
            // closeQuietly swallows any IOException from closing the client.
            HttpClientUtils.closeQuietly(client);
        }
    }

    @Override
    public void asynExecute(ApiRequest request, final ApiCallback callback) {
        request = wrapRequest(request);
        // Wraps the caller's callback so that wrapResult runs before it, just as on the sync path.
        _asynExecute(request, new ApiCallback() {

            @Override
            public void response(ApiResult result) {
                result = wrapResult(result);
                callback.response(result);
            }
        });
    }

    private void _asynExecute(ApiRequest request, ApiCallback apiCallback) {
        // For methods other than POST and GET nothing is sent and the callback is never called.
        switch (request.getMethod()) {
            case POST:
                post(request, apiCallback);
                break;
            case GET:
                get(request, apiCallback);
                break;
        }
    }

}
