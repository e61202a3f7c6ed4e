/*
 * Extends the topology edge with a destination instance id and the source and destination service
 * types. It also normalises the instance id according to the destination component before it is
 * stored.
 */
package kd.bos.trace.reporter.topology;

import java.util.Map;

/**
 * Service topology data
 */
public class TopologyServiceData extends TopologyData {
    private String destServiceInstanceId;
    private String srcServiceType;
    private String destServiceType;

    public void setSrcServiceType(String srcServiceType) {
        this.srcServiceType = srcServiceType;
    }

    public void setDestServiceType(String destServiceType) {
        this.destServiceType = destServiceType;
    }

    public String getDestServiceInstanceId() {
        return destServiceInstanceId;
    }

    public void setDestServiceInstanceId(String destServiceInstanceId) {
        this.destServiceInstanceId = destServiceInstanceId;
    }

    @Override
    public Map<String, Object> data2map() {
        // Only the first matching component rule applies, and these rules require destComponent
        // and destServiceInstanceId to be set. For rabbitmq, "/vhost" becomes "vhost". For
        // zookeeper, "a?b" becomes "a". For redis, every "redis:" is removed.
        Map<String, Object> data2map = super.data2map();
        // instance Id for rabbitmq
        if (getDestComponent().toLowerCase().contains("rabbitmq") && destServiceInstanceId.startsWith("/")) {
            data2map.put("descServiceInstanceId", destServiceInstanceId.substring(1));
        } else if (getDestComponent().toLowerCase().contains("zookeeper")) {
            // instance Id for zookeeper
            data2map.put("descServiceInstanceId", destServiceInstanceId
                    .contains("?") ? destServiceInstanceId
                    .substring(0, destServiceInstanceId.indexOf("?")) : destServiceInstanceId);
        } else if (getDestComponent().toLowerCase().contains("redis")) {
            // instance Id for redis
            data2map.put("descServiceInstanceId", destServiceInstanceId.replace("redis:", ""));
        } else {
            data2map.put("descServiceInstanceId", destServiceInstanceId);
        }

        // TopologyReporter sets these to "MService", or to "component" for non-service protocols.
        data2map.put("srcServiceType", srcServiceType);
        data2map.put("destServiceType", destServiceType);
        return data2map;
    }
}
