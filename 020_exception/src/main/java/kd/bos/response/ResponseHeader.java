/*
 * Keeps one header map per request in the thread's ThreadTruck. get creates or reuses it, error
 * marks a failure, and ResponseHeaderManage merges callees' headers into it.
 */
package kd.bos.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.thread.ThreadTruck;

/**
 * The headers a service call hands back to its caller (e.g. "Cosmic-Status",
 * "Cosmic-ErrorCode"), carried in the call's invoke context.
 */
public class ResponseHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String THREAD_KEY = ResponseHeader.class.getName();

    private final Map<String, String> headers = new HashMap<>();

    /**
     * Transient, so a deserialized header has a null context and is replaced by the next get on
     * that thread.
     */
    private transient RequestContext requestContext;

    /**
     * The header of the request this thread serves (kept in the thread's ThreadTruck): a new one
     * once the thread's request context is another.
     */
    public static ResponseHeader get() {
        RequestContext rc = RequestContext.get();
        ResponseHeader header = ThreadTruck.get(THREAD_KEY);
        // An identity check: a thread reused for another request gets a fresh, empty header
        // instead of the previous request's entries.
        if (header == null || header.requestContext != rc) {
            header = new ResponseHeader();
            header.requestContext = rc;
            ThreadTruck.put(THREAD_KEY, header);
        }
        return header;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isEmpty() {
        return headers.isEmpty();
    }

    /**
     * Marks the response failed ("Cosmic-Status" 0) with the error's code.
     */
    public void error(ErrorCode errorCode) {
        // Overwrites any earlier status and code, so after repeated calls only the last error's
        // code remains.
        headers.put("Cosmic-Status", "0");
        headers.put("Cosmic-ErrorCode", errorCode.getCode());
    }
}
