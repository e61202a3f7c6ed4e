/*
 * Query for node metrics. It fixes the index prefix from the cluster name and adds the app,
 * instance and metric filters that the metrics DAO applies.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import kd.bos.eye.api.dashboard.es.AbstractEsCondition;
import kd.bos.instance.Instance;

/**
 * Query of node metrics in the daily "&lt;cluster&gt;-metrics-" indexes.
 */
public class MetricsCondition extends AbstractEsCondition {

    /**
     * Lies between the cluster name and the daily suffix of each metric index name.
     */
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    /**
     * Empty app or instance leaves that filter out, so the query covers all apps or all instances.
     */
    private String appName;
    private String instanceId;
    /**
     * Name of the field read as the sample value. When it is set, documents without that field are
     * filtered out.
     */
    private String metrics;
    /** Seconds that the newest samples may lag behind now. */
    private int realDelayTime;

    public MetricsCondition() {
        // Lowercased because Elasticsearch index names must be lowercase: a cluster named "Prod"
        // gives the prefix "prod-metrics-".
        this.setIndexPre(Instance.getClusterName().toLowerCase().concat(METRIC_INDEX_KEYWORD));
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public int getRealDelayTime() {
        return realDelayTime;
    }

    public void setRealDelayTime(int realDelayTime) {
        this.realDelayTime = realDelayTime;
    }
}
