/*
 * Sends one encoded platform message to a Kafka topic through a producer handed in by the creator.
 * toMessage() wraps the text with an MQ request context and a random inner id, MessageSerde turns
 * it into bytes, and the topic name is built from the vhost and the real queue name. Any failure
 * is rethrown as a RuntimeException carrying the original message.
 */
package kd.bos.eye.api.speedtest.mq;

import java.security.SecureRandom;
import java.util.Random;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.eye.api.speedtest.SpeedTest;
import kd.bos.kafka.KafkaInfo;
import kd.bos.mq.kafka.ProducerFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaSpeedTest implements SpeedTest {

	/**
	 * Shared by all instances to draw the inner id of each test message.
	 */
	private static Random random = new SecureRandom();

	private KafkaProducer<String, byte[]> producer;

	private String queueName;

	private String serverKey;

	private KafkaInfo kafkaInfo;

	public KafkaSpeedTest(KafkaProducer<String, byte[]> producer, String queueName, String region, String serverKey, KafkaInfo kafkaInfo) {
		this.producer = producer;
		this.queueName = queueName;
		this.serverKey = serverKey;
		this.kafkaInfo = kafkaInfo;
	}

	@Override
	public void doTest() {
		try {
			Message message = toMessage("kafka speed test");
			byte[] bytes = MessageSerde.get().encode(message);
			// The topic is derived from the vhost and queue name by ProducerFactory, so it follows
			// the same naming the producer was set up with.
			String groupAndTopicName = ProducerFactory.getTopicAndGroupName(kafkaInfo.getVhost(), queueName);
			ProducerRecord<String, byte[]> record = new ProducerRecord<>(groupAndTopicName, bytes);
			// KafkaProducer.send is asynchronous and its Future is not waited on, so doTest()
			// returns once the record is handed to the producer.
			producer.send(record);
		}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String getName() {
		return "Mq";
	}

	@Override
	public String getUrl() {
		// Reports the server key together with the Kafka host it resolved to.
		return "MqServerKey:" + this.serverKey + "," + this.kafkaInfo.getHost();
	}

	@Override
	public String getDes() {
		return "Kafka publish message to the demo queue";
	}

	/**
	 * Builds the platform Message envelope with an MQ request context and a random id, in the form
	 * MessageSerde encodes.
	 */
	private Message toMessage(Object body) {
		Message message = new Message();
		message.setBody(body);
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		message.setInnerId(random.nextLong());
		return message;
	}
}
