/*
 * Runs an in-memory ActiveMQ broker on a free local port and points mq.server at it before the
 * console starts. It puts three messages on a queue with plain JMS, then checks the console's
 * queue count and purge through /eye/mqList. The broker is stopped after all tests.
 */
package kd.bos.eye.api.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.TestServers;

/**
 * JMS branch: with an ActiveMQ mq.server (type activemq, counted as jms) /eye/mqList goes to
 * the MqMgr extension "jms": queueDetail counts a queue's messages, purge takes them off, and an
 * action JMS has not is refused.
 */
class JmsMqListTest {

	private static BrokerService broker;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		TestServers.redis();
		broker = new BrokerService();
		// No persistence and no JMX keep the broker in memory, so nothing outlives the test.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		url = "tcp://127.0.0.1:" + TestServers.freePort();
		broker.addConnector(url);
		broker.start();
		// Set before console() so the console can read this server definition when it starts.
		System.setProperty("mq.server", "type=activemq\nurl=" + url);
		TestServers.console();
	}

	@AfterAll
	static void stop() throws Exception {
		if (broker != null) {
			broker.stop();
		}
	}

	private static JSONObject mqList(String query) throws Exception {
		return JSON.parseObject(TestServers.eyeGet("/eye/mqList?action=" + query));
	}

	@Test
	void countsAndPurgesAQueue() throws Exception {
		// The connection is never started, which sending does not need; connection and session
		// close before any query, after all three sends.
		try (Connection connection = new ActiveMQConnectionFactory(url).createConnection();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			MessageProducer producer = session.createProducer(session.createQueue("eyetest.jms"));
			for (int i = 0; i < 3; i++) {
				producer.send(session.createTextMessage("m" + i));
			}
		}
		assertEquals(3, mqList("queueDetail&queue=eyetest.jms").getJSONObject("data").getIntValue("total"));
		// Purge answers with how many messages it removed (3), and the next count reads 0.
		assertEquals(3, mqList("purge&queue=eyetest.jms").getJSONObject("data").getIntValue("total"));
		assertEquals(0, mqList("queueDetail&queue=eyetest.jms").getJSONObject("data").getIntValue("total"));

		// nodes is an action the RabbitMQ manager serves, but here it gets code -1 and the refusal
		// text.
		JSONObject refused = mqList("nodes");
		assertEquals(-1, refused.getIntValue("code"));
		assertEquals("not support the operator", refused.getString("msg"));
	}
}
