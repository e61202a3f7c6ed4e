/*
 * Against the RabbitMQ that TestServers provides, declares a throwaway queue holding two messages
 * and walks /eye/mqList through its actions. Every answer is checked by mqList for code 0 and
 * vhost "/". The broker's statistics lag behind, so detailWhenTotal polls until the count matches
 * before the asserts that depend on it.
 */
package kd.bos.eye.api.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;

import kd.bos.TestServers;
import kd.bos.mq.rabbit.ChannelFactory;

/**
 * /eye/mqList on RabbitMQ (the MqMgr extension "rabbitmq") reads the broker's management API:
 * nodes, vhosts, a page of queues, a queue's counts, all queues, and purges a queue.
 */
class RabbitMqListTest {

	@BeforeAll
	static void start() throws Exception {
		TestServers.redis();
		TestServers.rabbit();
		TestServers.console();
	}

	private static JSONObject mqList(String query) throws Exception {
		JSONObject answer = JSON.parseObject(TestServers.eyeGet("/eye/mqList?action=" + query));
		assertEquals(0, answer.getIntValue("code"), answer.toString());
		assertEquals("/", answer.getJSONObject("data").getString("vhost"));
		return answer.getJSONObject("data");
	}

	/** The queue's total once the broker's statistics (refreshed every few seconds) show it. */
	private static JSONObject detailWhenTotal(String queue, String total) throws Exception {
		JSONObject detail = null;
		// Up to 60 reads, 500 ms apart after the first, about 30 seconds in all; counts come back
		// as strings and are compared as strings.
		for (int i = 0; i < 60 && (detail == null || !total.equals(detail.getString("total"))); i++) {
			Thread.sleep(detail == null ? 0 : 500);
			detail = mqList("queueDetail&queue=" + queue);
		}
		assertEquals(total, detail.getString("total"), detail.toString());
		return detail;
	}

	@Test
	void listsAndPurgesQueues() throws Exception {
		// nanoTime in the name keeps repeated runs from meeting an older queue.
		String queue = "eyetest.q" + System.nanoTime();
		try (Channel channel = ChannelFactory.getChannel("demo")) {
			// Non-durable, non-exclusive, auto-delete queue; the publishes go through the default
			// exchange with the queue name as routing key.
			channel.queueDeclare(queue, false, false, true, null);
			channel.basicPublish("", queue, null, "a".getBytes());
			channel.basicPublish("", queue, null, "b".getBytes());

			assertEquals("true", mqList("nodes").getJSONArray("items").getJSONObject(0).getString("running"));
			assertTrue(mqList("vhosts").getJSONArray("items").toString().contains("\"name\":\"/\""));
			// Waiting until total reads 2 also means the queues page read next should show the
			// same count.
			assertEquals("2", detailWhenTotal(queue, "2").getString("ready"));

			JSONObject page = mqList("queues&name=" + queue);
			assertEquals("1", page.getString("total_count"), page.toString());
			assertEquals(queue, page.getJSONArray("items").getJSONObject(0).getString("name"));
			assertEquals("2", page.getJSONArray("items").getJSONObject(0).getString("total"));
			assertTrue(mqList("allqueues").getJSONArray("items").toString().contains(queue));

			assertEquals("success", mqList("purge&queue=" + queue).getString("result"));
			// The broker's own count, read passively on the channel, shows the purge at once; the
			// management statistics then need polling to reach 0.
			assertEquals("0", channel.queueDeclarePassive(queue).getMessageCount() + "");
			detailWhenTotal(queue, "0");
		}
	}
}
