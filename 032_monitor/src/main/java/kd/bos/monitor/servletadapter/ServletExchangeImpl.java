/*
 * Adapts a servlet request/response pair to HttpExchange so one HttpHandler can run under both
 * HttpServer and a servlet filter. Request and response headers are copied once, at construction.
 * The response body is buffered in memory, and close pushes headers, content length and bytes to
 * the servlet response in one step. Members with no servlet counterpart throw RuntimeException.
 */
package kd.bos.monitor.servletadapter;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.util.StringUtils;

/**
 * 将servlet的Request/Response包装成HttpExchange。
 * HttpHandler可同时在httpserver（hanlder tempalte）和servlet(filter)中使用。
 */
public class ServletExchangeImpl extends HttpExchange implements Redirectable {

    private static final String ERROR_MESSAGE = "ServletExchangeImpl not good.";
    private HttpServletRequest request;
    private HttpServletResponse response;
    private final Headers requestHeaders;
    private final Headers responseHeaders;
    private final ByteArrayOutputStream out;
    private final OutputStream outputStream;

    public ServletExchangeImpl(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        requestHeaders = new Headers();
        // Only the first value of each header name is copied, because getHeader returns one value;
        // empty values are skipped.
        Enumeration<String> enu = request.getHeaderNames();
        while (enu.hasMoreElements()) {
            String name = enu.nextElement();
            String header = request.getHeader(name);
            if (StringUtils.isNotEmpty(header)) {
                requestHeaders.add(name, header);
            }
        }

        responseHeaders = new Headers();
        Collection<String> responseHeaderNames = response.getHeaderNames();
        for (String name : responseHeaderNames) {
            String header = response.getHeader(name);
            if (StringUtils.isNotEmpty(header)) {
                responseHeaders.add(name, header);
            }
        }

        out = new ByteArrayOutputStream();
        outputStream = createOutputStream();
    }

    /**
     * 当 close 时，flush 所有数据到 out.
     */
    private OutputStream createOutputStream() {

        // Closing the body stream closes the whole exchange, so a handler that only closes
        // getResponseBody still sends its buffered output.
        return new FilterOutputStream(out) {
            @Override
            public void close() {
                ServletExchangeImpl.this.close();
            }
        };
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        try {
            // Example: path /monitor/x with query a=1 gives /monitor/x?a=1. If that fails to
            // parse, the path alone is tried, and null is returned when the path fails too.
            if (request.getQueryString() != null)
                return new URI(request.getRequestURI()+"?"+request.getQueryString());
            else return new URI(request.getRequestURI());
        } catch (URISyntaxException e) {
            try {
                return new URI(request.getRequestURI());
            } catch (URISyntaxException ignored) {
                return null;
            }
        }
    }

    @Override
    public String getRequestMethod() {
        return request.getMethod();
    }

    @Override
    public HttpContext getHttpContext() {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    @Override
    public void close() {
        // Only the first value of each response header is sent, and setHeader replaces any value
        // already on the servlet response.
        for (String key : responseHeaders.keySet()) {
            response.setHeader(key, responseHeaders.getFirst(key));
        }

        try {
            // The content length is set from the buffer size, overriding any length given to
            // sendResponseHeaders. IOExceptions during the copy are silently dropped.
            outputStream.flush();
            byte[] bytes = out.toByteArray();
            ByteStreams.copy(new ByteArrayInputStream(bytes), response.getOutputStream());
            // ContentLength
            response.setContentLengthLong(bytes.length);
            response.getOutputStream().close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public InputStream getRequestBody() {
        try {
            return request.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(ERROR_MESSAGE);
        }
    }

    @Override
    public OutputStream getResponseBody() {
        return outputStream;
    }

    @Override
    public void sendResponseHeaders(int resCode, long length) throws IOException {
        // The length is applied only for status 200; for other codes only the status is set.
        if (resCode == HttpServletResponse.SC_OK) {
            response.setContentLengthLong(length);
        }
        response.setStatus(resCode);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        // Uses the servlet's remote host string, which may be a name rather than an IP.
        return new InetSocketAddress(request.getRemoteHost(), request.getRemotePort());
    }

    @Override
    public int getResponseCode() {
        return response.getStatus();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    @Override
    public String getProtocol() {
        return request.getProtocol();
    }

    @Override
    public Object getAttribute(String name) {
        return request.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    @Override
    public void setStreams(InputStream input, OutputStream output) {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    @Override
    public HttpPrincipal getPrincipal() {
        throw new RuntimeException(ERROR_MESSAGE);
    }

    @Override
    public void sendRedirect(String url) throws IOException {
    }
}
