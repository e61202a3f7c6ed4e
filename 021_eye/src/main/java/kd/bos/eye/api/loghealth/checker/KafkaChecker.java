/*
 * Checks the Kafka end of the log chain and samples its messages. check first asks an AdminClient
 * for the cluster nodes to see whether the broker answers. It then sums the end offsets of every
 * partition of the log topic. With a consumer group set, it subtracts what that group has
 * committed to get its lag. sample assigns a consumer to every partition and seeks back count
 * messages from each end. Each broker request waits at most TIMEOUT_MS.
 */
package kd.bos.eye.api.loghealth.checker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.result.CheckResult;
import kd.bos.eye.api.loghealth.entity.status.KafkaStatus;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.util.StringUtils;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * The log topic on Kafka: the broker answers, and the consumer group keeps up with the topic.
 */
public class KafkaChecker {

    /** unread messages above which the topic counts as backlogged */
    static final long BACKLOG = 10000;
    /**
     * The limit in milliseconds for each admin future, the consumer's partition and offset calls,
     * the sample loop and the client request timeouts.
     */
    private static final int TIMEOUT_MS = 5000;

    public static CheckResult check(LogConfig config) throws IllegalConfigException {
        LogConfig.LogKafkaConfig kafka = valid(config);
        try (AdminClient admin = AdminClient.create(props(kafka))) {
            try {
                // Any failure here, a timeout included, counts as an unreachable broker and ends
                // the check before the topic is looked at.
                admin.describeCluster().nodes().get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                return new CheckResult(KafkaStatus.SHUTSOWN, KafkaStatus.SHUTSOWN.getDesc(), e.getMessage());
            }
            Map<String, Object> data = new HashMap<>(4);
            try {
                // Failures from here on, such as an unknown topic, give UNKNOWN with the error
                // text in data rather than SHUTSOWN.
                List<TopicPartition> partitions = admin.describeTopics(List.of(kafka.getTopic())).all()
                        .get(TIMEOUT_MS, TimeUnit.MILLISECONDS).get(kafka.getTopic()).partitions().stream()
                        .map(p -> new TopicPartition(kafka.getTopic(), p.partition())).collect(Collectors.toList());
                Map<TopicPartition, Long> ends = new HashMap<>();
                admin.listOffsets(partitions.stream().collect(Collectors.toMap(p -> p, p -> OffsetSpec.latest())))
                        .all().get(TIMEOUT_MS, TimeUnit.MILLISECONDS).forEach((p, o) -> ends.put(p, o.offset()));
                // The sum of the partitions' end offsets; with ends 120 and 80 it is 200.
                long written = ends.values().stream().mapToLong(Long::longValue).sum();
                data.put("written", written);
                // Without a group there is nothing to compare against, so only written is
                // reported.
                if (StringUtils.isEmpty(kafka.getGroupId())) {
                    return new CheckResult(KafkaStatus.UNKNOWN, KafkaStatus.UNKNOWN.getDesc(), data);
                }
                Map<TopicPartition, OffsetAndMetadata> read = admin.listConsumerGroupOffsets(kafka.getGroupId())
                        .partitionsToOffsetAndMetadata().get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // A group that has committed no offsets likewise yields UNKNOWN.
                if (read.isEmpty()) {
                    return new CheckResult(KafkaStatus.UNKNOWN, KafkaStatus.UNKNOWN.getDesc(), data);
                }
                long lag = 0;
                // Lag is summed over this topic's partitions only, so offsets the group holds for
                // other topics are ignored. A partition the group never committed counts as wholly
                // unread: ends 120 and 80 with only 100 read on the first give 20 + 80 = 100.
                for (Map.Entry<TopicPartition, Long> end : ends.entrySet()) {
                    OffsetAndMetadata offset = read.get(end.getKey());
                    lag += end.getValue() - (offset == null ? 0 : offset.offset());
                }
                data.put("lag", lag);
                // Backlogged only above BACKLOG, so exactly 10000 unread still counts as FINE.
                KafkaStatus status = lag > BACKLOG ? KafkaStatus.BACKLOG : KafkaStatus.FINE;
                return new CheckResult(status, status.getDesc(), data);
            } catch (Exception e) {
                data.put("error", e.getMessage());
                return new CheckResult(KafkaStatus.UNKNOWN, KafkaStatus.UNKNOWN.getDesc(), data);
            }
        }
    }

    /** The newest messages of the log topic, at most count of them per partition. */
    public static List<String> sample(LogConfig config, int count) throws IllegalConfigException {
        LogConfig.LogKafkaConfig kafka = valid(config);
        List<String> messages = new ArrayList<>();
        // Explicit string deserializers are passed, so props needs no deserializer settings.
        // Partitions are assigned by hand, with no group.id set.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props(kafka), new StringDeserializer(), new StringDeserializer())) {
            List<TopicPartition> partitions = consumer.partitionsFor(kafka.getTopic(), Duration.ofMillis(TIMEOUT_MS)).stream()
                    .map(p -> new TopicPartition(kafka.getTopic(), p.partition())).collect(Collectors.toList());
            consumer.assign(partitions);
            Map<TopicPartition, Long> ends = consumer.endOffsets(partitions, Duration.ofMillis(TIMEOUT_MS));
            long wanted = 0;
            for (TopicPartition p : partitions) {
                // Starts count messages before each end, or at 0 for a shorter partition: count 10
                // with end 3 starts at 0 and expects 3 messages.
                long start = Math.max(0, ends.get(p) - count);
                wanted += ends.get(p) - start;
                consumer.seek(p, start);
            }
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            // Polls in 500 ms steps until as many messages as expected have arrived or TIMEOUT_MS
            // has passed, so the result may hold fewer. With all partitions empty, wanted is 0 and
            // nothing is polled.
            while (messages.size() < wanted && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    messages.add(r.value());
                }
            }
        }
        return messages;
    }

    private static LogConfig.LogKafkaConfig valid(LogConfig config) throws IllegalConfigException {
        LogConfig.LogKafkaConfig kafka = config.getLogKafkaConfig();
        if (kafka == null || StringUtils.isEmpty(kafka.getServers()) || StringUtils.isEmpty(kafka.getTopic())) {
            // The exception's value shows servers/topic, or null when the Kafka section is absent.
            throw new IllegalConfigException("log.config.logKafkaConfig", kafka == null ? null : kafka.getServers() + "/" + kafka.getTopic());
        }
        return kafka;
    }

    private static Properties props(LogConfig.LogKafkaConfig kafka) {
        Properties props = new Properties();
        props.put("bootstrap.servers", kafka.getServers());
        props.put("request.timeout.ms", TIMEOUT_MS);
        props.put("default.api.timeout.ms", TIMEOUT_MS);
        // No offsets are committed automatically, so sampling does not move any committed
        // position.
        props.put("enable.auto.commit", "false");
        return props;
    }
}
