/*
 * Builds a Kafka producer from a bootstrap URL and wraps it in an IKafkaSender bound to one topic.
 * Keys always use the string serializer, while values use the serializer named by the given
 * SerializerType. The returned sender's send and close both delegate to the same underlying
 * KafkaSender, so close should be called once the sender is no longer needed.
 */
package kd.bos.kafka;

import java.util.Properties;

import org.apache.kafka.common.serialization.StringSerializer;

import kd.bos.kafka.enums.SerializerType;
import kd.bos.metric.reporter.kafka.KafkaMessage;
import kd.bos.metric.reporter.kafka.KafkaSender;
import kd.bos.util.StringUtils;

/**
 * 创建kafka发送者, 有用户名时使用SASL/PLAIN认证
 */
public class KafkaFactory {

    public static IKafkaSender getSender(SerializerType type, String url, String topic, String user, String password) {
        Properties props = new Properties();
        props.put("bootstrap.servers", url);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", type.getSerializer());
        // A null or empty user leaves the connection without authentication settings.
        if (StringUtils.isNotEmpty(user)) {
            props.put("security.protocol", "SASL_PLAINTEXT");
            props.put("sasl.mechanism", "PLAIN");
            props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                    + user + "\" password=\"" + password + "\";");
        }
        KafkaSender<Object> sender = new KafkaSender<>(props);
        return new IKafkaSender() {
            @Override
            public void send(Object msg) {
                // Every message goes to the topic captured when getSender was called.
                sender.send(new KafkaMessage<>(topic, msg));
            }

            @Override
            public void close() {
                sender.close();
            }
        };
    }
}
