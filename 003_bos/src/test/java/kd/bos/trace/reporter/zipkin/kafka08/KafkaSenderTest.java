/*
 * Builds zipkin Kafka senders with no broker running and checks their encoding, topic and
 * bootstrap servers.
 */
package kd.bos.trace.reporter.zipkin.kafka08;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zipkin.reporter.Encoding;

/** The zipkin-kafka sender: THRIFT unless the setting asks for json; built without a broker. */
class KafkaSenderTest {

	@Test
	void encodingFollowsTheSetting() {
		KafkaSender thrift = KafkaSender.create("localhost:9092", "zipkin");
		assertEquals(Encoding.THRIFT, thrift.encoding());
		assertEquals("zipkin", thrift.topic());
		assertEquals("localhost:9092", thrift.properties().get("bootstrap.servers"));

		System.setProperty("trace.reporter.zipkin.kafka.encoding", "JSON");
		// The setting is case sensitive: "JSON" keeps THRIFT, and only lower-case "json" selects
		// JSON.
		assertEquals(Encoding.THRIFT, KafkaSender.create("localhost:9092", "zipkin").encoding());
		System.setProperty("trace.reporter.zipkin.kafka.encoding", "json");
		KafkaSender json = KafkaSender.create("localhost:9092", "zipkin");
		assertEquals(Encoding.JSON, json.encoding());
		assertNotEquals(thrift, json);
		System.clearProperty("trace.reporter.zipkin.kafka.encoding");
	}
}
