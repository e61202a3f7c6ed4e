/*
 * Shared string constants for tagging governance data, grouped into nested classes by concern so
 * callers write keys like GovernTag.APICall.TRACE_ID. Topology and APICall hold attribute keys
 * whose values carry a "topology." or "APICall." prefix. DestComponent holds component names plus
 * the word "component", and protocol holds lowercase protocol names. Only constants are declared
 * here; nothing validates or maps values.
 */
package kd.bos.govern;

public class GovernTag {
    
    /**
     * Keys describing one edge from a source to a destination service, with instance ids, app ids
     * and timing.
     */
    public static class Topology {
        public static final String SRC_SERVICE = "topology.srcService";
        public static final String DEST_SERVICE = "topology.descService";
        public static final String DEST_COMPONENT = "topology.destComponent";
        public static final String PROTOCOL = "topology.protocol";
        public static final String SRC_SERVICE_INSTANCE_ID = "topology.srcServiceInstanceId";
        public static final String DEST_SERVICE_INSTANCE_ID = "topology.descServiceInstanceId";
        public static final String SRC_APP_ID = "topology.srcAppId";
        public static final String DEST_APP_ID = "topology.descAppId";
        public static final String TIMESTAMP = "topology.timestamp";
        public static final String DURATION_MICROS = "topology.durationMicros";
    }
    
    public static class APICall {
        /** 服务调用类型：服务提供方，服务调用方 */
        public static final String TYPE = "APICall.type";
        public static final String TRACE_ID = "APICall.traceId";
        public static final String SERVICE_NAME = "APICall.serviceName";
        public static final String METHOD_NAME = "APICall.methodName";
        /** 客户端IP */
        public static final String SRC_IP = "APICall.srcIp";
        /** 服务端IP */
        public static final String DEST_IP = "APICall.destIp";
        public static final String SIGNATURE = "APICall.signature";
        /** 消费者APPID */
        public static final String APP_ID = "APICall.appId";
        public static final String CLOUD = "APICall.cloud";
        public static final String COLLECTION＿TIME = "APICall.collectionTime";
        /** 消费者应用名称 */
        public static final String APP_NAME = "APICall.appName";
        public static final String DEST_INSTANCE = "APICall.instanceId";
    }
    
    /**
     * Component names are capitalised while the protocol class uses lowercase, so "Redis" here and
     * "redis" there are different strings.
     */
    public static class DestComponent {
        public static final String M_SERVICE = "MService";
        public static final String RABBIT_MQ = "RabbitMQ";
        public static final String ROCKET_MQ = "RocketMQ";
        public static final String REDIS = "Redis";
        public static final String ZOOKEEPER = "Zookeeper";
        public static final String KAFKA = "Kafka";

        public static final String COMPONENT = "component";
    }

    /**
     * Lowercase protocol names, including db, mq and zk alongside the RPC ones.
     */
    public static class protocol {
        public static final String DUBBO = "dubbo";
        public static final String FEIGN = "feign";
        public static final String HTTP = "http";
        public static final String DB = "db";
        public static final String MQ = "mq";
        public static final String ZK = "zk";
        public static final String REDIS = "redis";

    }
}
