/*
 * Holds one caller-to-callee edge of the call topology as plain fields. TopologyReporter fills
 * these fields from span tags. data2map then flattens them into the key/value map that is sent to
 * storage. The subclass TopologyServiceData adds instance and service-type keys on top of this
 * map.
 */
package kd.bos.trace.reporter.topology;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * 链路拓扑上报数据，反应调用关系
 */
public class TopologyData extends GovernPoJo {
    private String srcService;
    private String destService;
    private String srcServiceInstanceId;
    private String destComponent;
    private String protocol;
    private String srcAppId;
    private String descAppId;
    /**
     * Copied from the topology.timestamp tag, which TopologyTagInject writes as milliseconds from
     * System.currentTimeMillis.
     */
    private Long timestamp;
    /**
     * The span's accumulated duration in microseconds; data2map raises values below 1000 to 1000.
     */
    private Long durationMicros;
    private String traceId;
    /**
     * Sent under the map key serviceType, not type.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrcService() {
        return srcService;
    }

    public void setSrcService(String srcService) {
        this.srcService = srcService;
    }

    public String getDestService() {
        return destService;
    }

    public void setDestService(String destService) {
        this.destService = destService;
    }

    public String getDestComponent() {
        return destComponent;
    }

    public void setDestComponent(String destComponent) {
        this.destComponent = destComponent;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSrcAppId() {
        return srcAppId;
    }

    public void setSrcAppId(String srcAppId) {
        this.srcAppId = srcAppId;
    }

    public String getDescAppId() {
        return descAppId;
    }

    public void setDescAppId(String descAppId) {
        this.descAppId = descAppId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSrcServiceInstanceId() {
        return srcServiceInstanceId;
    }

    public void setSrcServiceInstanceId(String srcServiceInstanceId) {
        this.srcServiceInstanceId = srcServiceInstanceId;
    }

    public Long getDurationMicros() {
        return durationMicros;
    }

    public void setDurationMicros(Long durationMicros) {
        this.durationMicros = durationMicros;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public Map<String, Object> data2map() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("srcService", srcService);
        map.put("srcServiceInstanceId", srcServiceInstanceId);
        map.put("descService", destService);
        map.put("destComponent", destComponent);
        map.put("protocol", protocol);
        map.put("srcAppId", srcAppId);
        map.put("descAppId", descAppId);
        map.put("timestamp", timestamp);
        // 耗时低于1ms时按1ms上报
        if (durationMicros < 1000L) {
            map.put("durationMicros", 1000L);
        } else {
            map.put("durationMicros", durationMicros);
        }
        map.put("traceId", traceId);
        map.put("serviceType", type);
        return map;
    }
}
