/*
 * Starts a one-broker embedded Kafka with the cluster's trace topic, points the reporter at it
 * through a system property, reports one span and reads it back with a consumer. The test expects
 * exactly one record, whose value is a JSON object carrying the span's trace id. The property is
 * cleared and the broker destroyed even when an assertion fails.
 */
package kd.bos.government.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

import com.alibaba.fastjson.JSON;

import kd.bos.government.GovTestEnv;
import kd.bos.trace.reporter.sword.SwordSpan;

/**
 * Kafka: sword spans sent as JSON to the cluster's trace topic of an in-process Kafka broker.
 */
class KafkaReporterTest {

    @Test
    void spansAreSentToTheClustersTraceTopic() throws Exception {
        // Loading GovTestEnv sets clusterName before KafkaReporter reads it, and that name decides
        // the topic.
        GovTestEnv.settings();
        String topic = GovTestEnv.CLUSTER + "_trace_sword";
        // One broker, no controlled shutdown, one partition, with the topic created up front.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, topic);
        broker.afterPropertiesSet();
        try {
            System.setProperty("trace.reporter.sword.kafka.url", broker.getBrokersAsString());
            new KafkaReporter().reporter(new SwordSpan.Builder().traceId("trace-k").id("1").serviceName("order").build());

            List<String> got = new ArrayList<>();
            // The earliest offset reset lets this new group read the record even though it was
            // sent before the consumer subscribed.
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", broker.getBrokersAsString(),
                    "group.id", "govtest", "auto.offset.reset", "earliest"), new StringDeserializer(), new StringDeserializer())) {
                consumer.subscribe(List.of(topic));
                long deadline = System.currentTimeMillis() + 30_000;
                // Polls one second at a time until a record arrives or 30 s have passed.
                while (got.isEmpty() && System.currentTimeMillis() < deadline) {
                    for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofSeconds(1))) {
                        got.add(r.value());
                    }
                }
            }
            assertEquals(1, got.size());
            assertTrue(got.get(0).startsWith("{"), got.get(0));
            assertEquals("trace-k", JSON.parseObject(got.get(0)).getString("traceId"));
        } finally {
            System.clearProperty("trace.reporter.sword.kafka.url");
            broker.destroy();
        }
    }
}
