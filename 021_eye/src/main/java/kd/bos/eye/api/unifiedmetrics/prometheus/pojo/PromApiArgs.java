/*
 * Bean of string arguments for one request to the Prometheus HTTP API. query and time fit an
 * instant query, start, end and step fit a range query, and token travels alongside them.
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.pojo;

/**
 * Arguments of a Prometheus HTTP API query.
 */
public class PromApiArgs {

    private String query;
    private String time;
    private String start;
    private String end;
    /**
     * Text such as "15s" or a plain number of seconds, both of which the Prometheus API accepts.
     */
    private String step;
    private String token;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
