/*
 * Builds each link of a log chain before the console starts. The links are an embedded Kafka
 * broker whose three messages are fully consumed by group logstash, a local HTTP server answering
 * the Logstash pipeline stats path, and an Elasticsearch test server. Each test sets the
 * log.config system property to point at these servers or at a closed port. It then queries the
 * whole chain check or the single checks and sample routes. The property is cleared after the
 * class.
 */
package kd.bos.eye.api.loghealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.stubs.es.EsTestServer;

/**
 * Log-chain health checks: the chain of log.config, Kafka (spring-kafka-test's embedded
 * broker) to Logstash (a local stand-in of its monitoring API) to Elasticsearch (EsTestServer),
 * through /eye/logChainCheck and the single checks and samples.
 */
class LogChainHealthTest {

    /**
     * Used for the broker's topic and inside log.config, so the Kafka check looks at the topic
     * that holds the messages.
     */
    private static final String TOPIC = "eyelogs";
    private static EmbeddedKafkaBroker broker;
    private static EsTestServer es;
    private static HttpServer logstash;

    @BeforeAll
    static void start() throws Exception {
        // One broker, no controlled shutdown, one partition for the topic.
        broker = new EmbeddedKafkaBroker(1, false, 1, TOPIC);
        broker.afterPropertiesSet();
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", broker.getBrokersAsString()),
                new StringSerializer(), new StringSerializer())) {
            for (int i = 0; i < 3; i++) {
                // get waits for each send, so all three messages are on the broker before the
                // consumer reads.
                producer.send(new ProducerRecord<>(TOPIC, "{\"message\":\"log " + i + "\"}")).get();
            }
        }
        // Logstash's consumer group has read all of them
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", broker.getBrokersAsString(),
                "group.id", "logstash", "auto.offset.reset", "earliest", "enable.auto.commit", "false"),
                new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(TOPIC));
            int read = 0;
            long deadline = System.currentTimeMillis() + 30_000;
            while (read < 3 && System.currentTimeMillis() < deadline) {
                read += consumer.poll(Duration.ofSeconds(1)).count();
            }
            // Auto commit is off and earliest starts the new group at offset 0, so this one commit
            // after reading moves group logstash to the end offset, which is the zero lag asserted
            // later; fewer than three reads within 30 s would leave a lag.
            consumer.commitSync();
        }
        // Port 0 takes any free port, read back later through getAddress.
        logstash = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logstash.createContext("/_node/stats/pipelines", ex -> {
            // Only this path is served, with in and out both 100; the sample test reads the in
            // count back.
            byte[] body = "{\"pipelines\":{\"main\":{\"events\":{\"in\":100,\"out\":100}}}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        logstash.start();
        es = EsTestServer.start();
        System.setProperty("gov.reporter.es.url", es.getUrl() + "/");
        EyeTestSupport.start();
    }

    @AfterAll
    static void stop() {
        // Cleared whatever the last test set, so no later class sees this class's log.config.
        System.clearProperty("log.config");
        logstash.stop(0);
        es.stop();
        broker.destroy();
    }

    @Test
    void theWholeChainIsFine() throws Exception {
        // Written before log.config is set; the ES sample below counts this one chainlog document.
        putLog(LocalDateTime.now());
        System.setProperty("log.config", config(broker.getBrokersAsString(), logstash.getAddress().getPort()));
        JSONObject chain = EyeTestSupport.get("/eye/logChainCheck").getJSONObject("data");
        assertEquals("correct", chain.getJSONObject("config").getString("configStatus").toLowerCase(), chain.toJSONString());
        // The password from log.config comes back masked as six asterisks.
        assertEquals("******", chain.getJSONObject("config").getJSONObject("logConfig").getJSONObject("logEsConfig").getString("password"));
        assertEquals("fine", chain.getJSONObject("kafka").getString("status"), chain.toJSONString());
        // Zero follows from the commit made in setup.
        assertEquals(0, chain.getJSONObject("kafka").getJSONObject("data").getIntValue("lag"));
        assertEquals("fine", chain.getJSONObject("logstash").getString("status"));
        assertEquals("fine", chain.getJSONObject("es").getString("status"));
        assertEquals("success", chain.getJSONObject("logging").getString("status"));

        // Three Kafka messages from setup, one chainlog document, and the in count served by the
        // pipeline stats handler.
        assertEquals(3, EyeTestSupport.get("/eye/kafkaSample").getJSONArray("data").size());
        assertEquals(1, EyeTestSupport.get("/eye/esSample").getJSONArray("data").size());
        assertEquals(100, EyeTestSupport.get("/eye/logstashSample").getJSONObject("data").getJSONObject("pipelines")
                .getJSONObject("main").getJSONObject("events").getIntValue("in"));
    }

    @Test
    void unreachableServersAndAMissingConfigAreReported() throws Exception {
        // The port from freePort has nothing bound by this class and serves as both the Kafka
        // address and the Logstash port.
        int closed = EyeTestSupport.freePort();
        System.setProperty("log.config", config("127.0.0.1:" + closed, closed));
        assertEquals("shutdown", EyeTestSupport.get("/eye/kafkaHealthCheck").getJSONObject("data").getString("status"));
        assertEquals("shutdown", EyeTestSupport.get("/eye/logstashHealthCheck").getJSONObject("data").getString("status"));

        // Without log.config the config check reports error and names the property, and the ES
        // check refuses with -1.
        System.clearProperty("log.config");
        JSONObject config = EyeTestSupport.get("/eye/configCompleteCheck").getJSONObject("data");
        assertEquals("error", config.getString("configStatus").toLowerCase());
        assertTrue(config.getString("message").contains("log.config"), config.toJSONString());
        JSONObject es = EyeTestSupport.get("/eye/esHealthCheck");
        assertEquals(-1, es.getIntValue("code"));
        assertTrue(es.getString("msg").contains("log.config"), es.toJSONString());
    }

    /**
     * Group logstash matches the group committed in setup, and index chainlog is where putLog
     * writes.
     */
    private static String config(String kafka, int logstashPort) {
        return "{\"appenders\":[\"console\",\"kafka\"],"
                + "\"logKafkaConfig\":{\"servers\":\"" + kafka + "\",\"topic\":\"" + TOPIC + "\",\"groupId\":\"logstash\"},"
                + "\"logstashConfig\":{\"url\":\"http://127.0.0.1:" + logstashPort + "\"},"
                + "\"logEsConfig\":{\"url\":\"" + es.getUrl() + "\",\"index\":\"chainlog\",\"password\":\"secret\"}}";
    }

    private static void putLog(LocalDateTime time) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(es.getUrl() + "/chainlog/_doc/1").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The time is formatted with the console's own formatter, so it reads like the entries the
        // console searches.
        c.getOutputStream().write(("{\"message\":\"hello\",\"time\":\"" + time.format(LogQueryUtils.getDateTimeFormatter()) + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(201, c.getResponseCode());
    }
}
