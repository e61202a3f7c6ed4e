/*
 * Pairs each PromQL suffix with its length in seconds. For example, 7200 s divided by
 * HOURS.millisTo (3600) gives 2, written as "2h".
 */
package kd.bos.eye.api.unifiedmetrics.prometheus.dao;

/**
 * Time units of PromQL ranges. millisTo is the length of one unit in the query's time unit
 * (the console sends Unix seconds, as the Prometheus API takes them).
 */
public enum PromTimeUnit {

    SECONDS("s", 1),
    MINUTES("m", 60),
    HOURS("h", 3600),
    DAYS("d", 86400);

    public final String unit;

    public final long millisTo;

    PromTimeUnit(String unit, long millisTo) {
        this.unit = unit;
        this.millisTo = millisTo;
    }
}
