/*
 * Runs a RocketMQ name server and broker inside the test JVM, each on a free port, with storage in
 * a new temp folder. Region demo points at the name server before the console starts. After the
 * speed test, the topic must hold two messages: the test's warm-up send and the speed test's own.
 * Shutdown stops the broker first, then the name server.
 */
package kd.bos.eye.api.speedtest.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.TestServers;
import kd.bos.mq.rocket.ProducerFactory;
import kd.bos.mq.support.QueueManager;

/**
 * RocketMQ: with region demo on RocketMQ (name server and broker of the served 4.9.3 jars in
 * this JVM) the speed test's MQ row times a send of the demo queue's message to its topic, where it
 * arrives.
 */
class RocketMqSpeedTestTest {

	private static NamesrvController namesrv;
	private static BrokerController broker;
	private static String nameServer;

	@BeforeAll
	static void start() throws Exception {
		TestServers.redis();
		// One temp folder holds the name server's kv and config files and the broker's store.
		Path dir = Files.createTempDirectory("rocketmq");
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(TestServers.freePort());
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(dir.resolve("kvConfig.json").toString());
		namesrvConfig.setConfigStorePath(dir.resolve("namesrv.properties").toString());
		namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		namesrv.initialize();
		namesrv.start();
		// The address that the broker, the producers and the consumer all dial.
		nameServer = "127.0.0.1:" + namesrvNetty.getListenPort();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerName("speedtest");
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setNamesrvAddr(nameServer);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(TestServers.freePort());
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(dir.toString());
		store.setStorePathCommitLog(dir.resolve("commitlog").toString());
		// A commit-log file of 16 * 1024 * 1024 bytes (16 MiB) keeps the mapped file small in the
		// temp folder.
		store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
		// The HA port is also taken from a free port, like the other two listeners.
		store.setHaListenPort(TestServers.freePort());
		broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
		broker.initialize();
		broker.start();

		// Set before console() so the console's speed test sees region demo on RocketMQ.
		System.setProperty("mq.server.demo", "type=rocketmq\nhost=" + nameServer + "\nvhost=kd");
		TestServers.console();
	}

	@AfterAll
	static void stop() {
		if (broker != null) {
			broker.shutdown();
		}
		if (namesrv != null) {
			namesrv.shutdown();
		}
	}

	@Test
	void sendsToTheDemoTopic() throws Exception {
		String topic = ProducerFactory.getTopicAndGroupName("kd", QueueManager.getRealQueueName("demo", "demo_queue"));
		// the broker's route reaches the name server a moment after its start
		DefaultMQProducer warmup = new DefaultMQProducer("warmup");
		warmup.setNamesrvAddr(nameServer);
		warmup.start();
		// Up to 51 sends, 200 ms apart after each failure, about ten seconds; the 51st failure is
		// rethrown.
		for (int i = 0; ; i++) {
			try {
				warmup.send(new Message(topic, "warmup".getBytes()));
				break;
			} catch (MQClientException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		warmup.shutdown();

		JSONArray rows = JSON.parseObject(TestServers.eyeGet("/eye/speedtest")).getJSONArray("data");
		JSONObject mq = rows.getJSONObject(rows.size() - 1);
		assertEquals("MqServerKey:mq.server.demo," + nameServer, mq.getString("url"), rows.toString());
		assertTrue(mq.getString("elapsedTime").matches("\\d+ms"), mq.toString());

		DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("speedtest");
		consumer.setNamesrvAddr(nameServer);
		consumer.setAutoCommit(false);
		consumer.subscribe(topic, "*");
		consumer.start();
		try {
			int count = 0;
			// Polls of 500 ms until two messages arrive, at most 20 polls; more than two also
			// fails the count.
			for (int i = 0; i < 20 && count < 2; i++) {
				count += consumer.poll(500).size();
			}
			assertEquals(2, count);
		} finally {
			// Shut down in finally so the client's threads stop even when the count assertion
			// fails.
			consumer.shutdown();
		}
	}
}
