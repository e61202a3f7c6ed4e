package kd.bos.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The headers a service call hands back to its caller (e.g. "Cosmic-Status",
 * "Cosmic-ErrorCode"), carried in the call's invoke context.
 */
public class ResponseHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> headers = new HashMap<>();

    public Map<String, String> getHeaders() {
        return headers;
    }
}
