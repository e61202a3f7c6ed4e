/*
 * Maps each value encoding to the Kafka serializer class name that KafkaFactory puts into the
 * producer's value.serializer property.
 */
package kd.bos.kafka.enums;

import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * kafka消息值的序列化方式
 */
public enum SerializerType {
    STRING(StringSerializer.class.getName()), BYTES(ByteArraySerializer.class.getName());

    private final String serializer;

    SerializerType(String serializer) {
        this.serializer = serializer;
    }

    public String getSerializer() {
        return serializer;
    }
}
