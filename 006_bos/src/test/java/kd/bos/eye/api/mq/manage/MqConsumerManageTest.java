/*
 * Registers two queues, orders and stock, in region constest with broker type testmq and a
 * do-nothing consumer. It then drives /goldeye/mqconsumermanage three ways: a listing filtered by
 * name, a restart of one consumer by its key, and a wider listing. TestDeclare's getConsumer
 * returns a NoneInitDelayConsumer on the queue's real name. NoopConsumer is the class name the
 * consumer definitions carry.
 */
package kd.bos.eye.api.mq.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.TestServers;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.NoneInitDelayConsumer;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;

/**
 * /goldeye/mqconsumermanage lists the consumers QueueManager started (filtered by name) and
 * restarts the one named by restartmqkey. The broker type "testmq" of this test hands out 033's
 * NoneInitDelayConsumer, which keeps its start time.
 */
class MqConsumerManageTest {

	@BeforeAll
	static void start() throws Exception {
		TestServers.console();
		// Set before QueueManager.add so region constest already has its server type when the
		// queues are added.
		System.setProperty("mq.server.constest", "type=testmq");
		for (String name : new String[] { "orders", "stock" }) {
			QueueDef def = new QueueDef();
			def.setName(name);
			ConsumerDef consumerDef = new ConsumerDef();
			consumerDef.setClassName(NoopConsumer.class.getName());
			def.setConsumers(Collections.singletonList(consumerDef));
			QueueManager.add("constest", def);
		}
	}

	private static JSONArray consumers(String query) throws Exception {
		JSONObject answer = JSON.parseObject(TestServers.eyeGet("/goldeye/mqconsumermanage?" + query));
		assertEquals(0, answer.getIntValue("code"), answer.toString());
		return answer.getJSONArray("data");
	}

	@Test
	void listsAndRestartsConsumers() throws Exception {
		// The filter ORDER matches orders and not stock, so the match ignores case; exactly one
		// row is expected.
		JSONArray listed = consumers("mqNamekey=ORDER");
		assertEquals(1, listed.size(), listed.toString());
		JSONObject orders = listed.getJSONObject(0);
		// mqName is the key the restart action takes; it is expected to hold the region and the
		// queue name.
		String key = orders.getString("mqName");
		assertTrue(key.startsWith("constest") && key.contains("orders"), key);
		assertTrue(orders.getBooleanValue("started"));
		String firstStart = orders.getString("lastStartTime");

		// A short pause so the restarted consumer's start time can differ from the first one.
		Thread.sleep(5);
		// One request both restarts the consumer and lists the rows, filtered to orders.
		JSONObject restarted = consumers("restartmqkey=" + key + "&mqNamekey=orders").getJSONObject(0);
		assertTrue(restarted.getBooleanValue("started"));
		assertNotEquals(firstStart, restarted.getString("lastStartTime"));
		// constest appears in both queues' keys, so both rows come back.
		assertEquals(2, consumers("mqNamekey=constest").size());
	}

	public static class NoopConsumer implements MessageConsumer {
		@Override
		public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		}
	}

	public static class TestDeclare implements QueueDeclare {
		@Override
		public void queueDeclare(String region, String queueRealName, boolean durable, Map<String, Object> args) {
		}

		@Override
		public Consumer getConsumer(String region, String queueRealName, QueueDef queueDef, ConsumerDef consumerDef,
				MessageConsumer mc) {
			// The consumer is built from the real queue name alone; the region, the definitions
			// and the MessageConsumer are not passed on.
			return new NoneInitDelayConsumer(queueRealName);
		}
	}
}
