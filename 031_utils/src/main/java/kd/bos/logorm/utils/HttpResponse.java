/*
 * An immutable result of HttpUtils.request, which never throws for a failed call. As HttpUtilsTest
 * shows, a 200 gives success with message "success", body and status line; any other status gives
 * a failure with message "fail,status code: N" and the body. A thrown call gives a failure with
 * the exception, an error message, and a null body and status line.
 */
package kd.bos.logorm.utils;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;

/**
 * The outcome of one {@link HttpUtils#request} call.
 */
public class HttpResponse {

    private final boolean success;
    /**
     * On a thrown call, the message carries the error text; for an Elasticsearch 404 it includes
     * the error type.
     */
    private final String message;
    private final Exception exception;
    /**
     * Null when the call threw, as on a 404 that RestClient raises as a ResponseException.
     */
    private final String body;
    private final StatusLine statusLine;
    private final HttpHost host;

    /**
     * @param headers not kept: {@link HttpUtils} always passes null
     */
    public HttpResponse(boolean success, String message, Exception exception, String body, Header[] headers,
            StatusLine statusLine, HttpHost host) {
        this.success = success;
        this.message = message;
        this.exception = exception;
        this.body = body;
        this.statusLine = statusLine;
        this.host = host;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

    public String getBody() {
        return body;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public HttpHost getHost() {
        return host;
    }
}
