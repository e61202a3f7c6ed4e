/*
 * Wraps the entries of an old query; the list is kept as given, with no copy and no null check.
 */
package kd.bos.eye.api.log.old;

import java.util.List;

/**
 * The old query's entries.
 */
public class QueryResult {
    private final List<LogObject> data;

    public QueryResult(List<LogObject> data) {
        this.data = data;
    }

    public List<LogObject> getData() {
        return data;
    }
}
