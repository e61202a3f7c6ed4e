/*
 * Query filter for armor link metrics; it adds app name and instance id to the time range and
 * index prefix inherited from AbstractEsCondition. The constants are the metric codes
 * IAromrDataImpl switches on and the keys it reads from extension parameters.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import kd.bos.eye.api.dashboard.es.AbstractEsCondition;
import kd.bos.instance.Instance;

public class ArmorCondition extends AbstractEsCondition {

    public static final String QUERY_TOTAL_QPS = "kd.armor.total.qps";
    public static final String QUERY_AVERAGE_RT = "kd.armor.average.rt";
    public static final String QUERY_THROUGHPUT = "kd.armor.throughput";
    public static final String QUERY_AVERAGE_RT_VAL = "kd.armor.average.rt.val";
    public static final String QUERY_THROUGHPUT_VAL = "kd.armor.throughput.val";

    public static final String FILED_TIMESTAMP = "timestamp";
    public static final String FILED_APP_NAME = "appName";
    public static final String FILED_INSTANCE_ID = "instanceId";
    public static final String ARMOR_LINK_DATA = "-armorlinkdata-";



    private String instanceId;


    private String appName;



    /**
     * Every instance targets the current cluster: the index prefix is the lowercased cluster name
     * followed by ARMOR_LINK_DATA, so getClusterName must return non-null here.
     */
    public ArmorCondition(){
        this.setIndexPre(Instance.getClusterName().toLowerCase().concat(ARMOR_LINK_DATA));
    }


    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
