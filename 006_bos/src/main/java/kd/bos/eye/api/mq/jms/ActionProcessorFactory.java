/*
 * Keeps a fixed table from action name to ActionProcessor. Both actions are built on onQueue,
 * which opens a new connection and session for each request and closes them afterwards. The two
 * actions differ only in the QueueWork that counts.
 */
package kd.bos.eye.api.mq.jms;

import com.alibaba.fastjson.JSONObject;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import kd.bos.mq.jms.JMSSessionFactory;

/**
 * The JMS actions, by the "action" parameter, on the broker of the mq.server settings: queueDetail
 * counts the messages waiting in the queue "queue" (browsing them, the broker keeps them); purge
 * takes them all off that queue. Unknown actions give null.
 */
public class ActionProcessorFactory {

	/**
	 * Filled once by the static block and only read afterwards.
	 */
	private static final Map<String, ActionProcessor> processors = new HashMap<>();

	static {
		processors.put("queueDetail", params -> onQueue(params, (session, queue) -> {
			int total = 0;
			try (QueueBrowser browser = session.createBrowser(queue)) {
				// The loop only advances the enumeration, so browsing consumes nothing.
				for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements(); e.nextElement()) {
					total++;
				}
			}
			return total;
		}));
		processors.put("purge", params -> onQueue(params, (session, queue) -> {
			int purged = 0;
			try (MessageConsumer consumer = session.createConsumer(queue)) {
				// Each receive waits up to 200 ms, so the loop ends at the first 200 ms without a
				// message; any message arriving later stays on the queue.
				while (consumer.receive(200) != null) {
					purged++;
				}
			}
			return purged;
		}));
	}

	private ActionProcessorFactory() {
	}

	public static ActionProcessor getActionProcessor(String action) {
		// A null or unknown action gives null, which the caller must handle.
		return action == null ? null : processors.get(action);
	}

	private interface QueueWork {
		int run(Session session, Queue queue) throws Exception;
	}

	/**
	 * Runs the work on the queue in a session of its own and answers {"queue", "total"}.
	 */
	private static JSONObject onQueue(Map<String, String> params, QueueWork work) throws Exception {
		String queueName = params.get("queue");
		// The session is non-transacted with AUTO_ACKNOWLEDGE, so each message that purge receives
		// is acknowledged and leaves the queue. The session is closed before the connection, also
		// on failure.
		try (Connection connection = JMSSessionFactory.createConnection(JMSSessionFactory.getJmsInfoByRegion("NotExistRegion##@@!!"));
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			JSONObject data = new JSONObject();
			data.put("queue", queueName);
			data.put("total", work.run(session, session.createQueue(queueName)));
			return data;
		}
	}
}
