/*
 * Holds one log query's outcome in one of two fixed shapes: a failure with a code and a message,
 * or a success with code 0, no message and the entries. postData is the only part set after
 * construction.
 */
package kd.bos.eye.api.log;

import java.util.Collections;
import java.util.List;

/**
 * A log query's answer: code 0 with the entries, or -1 with the message.
 */
public class QueryResult {
    private final int code;
    private final String msg;
    private final List<LogObject> data;
    /** the query sent to Elasticsearch */
    public String postData;

    public QueryResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
        // A fixed empty list, so a failed result never yields null entries.
        this.data = Collections.emptyList();
    }

    public QueryResult(List<LogObject> data) {
        this.code = 0;
        this.msg = null;
        this.data = data;
    }

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public List<LogObject> getData() { return data; }
}
