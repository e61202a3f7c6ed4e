/*
 * One instance is created when the class loads and is shared by every caller.
 */
package kd.bos.eye.api.log;

/**
 * The log query: Elasticsearch over HTTP (the only kind in the tree).
 */
public class LogQueryFactory {

    private static final LogQuery QUERY = new HttpESLogQuery();

    public static LogQuery getLogQuery() {
        return QUERY;
    }
}
