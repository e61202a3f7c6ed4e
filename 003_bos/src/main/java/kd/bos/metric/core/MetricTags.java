/*
 * Names the thread-context keys that cloudmetric reporting copies from ThreadTruck into tags when
 * a value is present.
 */
package kd.bos.metric.core;

public class MetricTags {

    public final static String THREAD_SERVICE = "metric.service";

    public final static String THREAD_URL = "metric.url";

    public final static String THREAD_TRACEID = "metric.traceid";

    protected final static String[] threadKeys = new String[]{
            THREAD_SERVICE,THREAD_URL,THREAD_TRACEID
    };

}
