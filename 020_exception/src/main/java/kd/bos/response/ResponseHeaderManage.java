/*
 * Reads and fills the current request's header, always obtained through ResponseHeader.get.
 */
package kd.bos.response;

import java.util.Map;

/**
 * The response headers of the request this thread serves, with those that the services it
 * called handed back merged in.
 */
public class ResponseHeaderManage {

    public static Map<String, String> getHeaders() {
        return ResponseHeader.get().getHeaders();
    }

    public static void merge(ResponseHeader header) {
        if (header != null) {
            // A null header is ignored; for names already present, the merged header's values win.
            ResponseHeader.get().getHeaders().putAll(header.getHeaders());
        }
    }
}
