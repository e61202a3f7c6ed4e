/*
 * Sends each message of the msgjet channel to every registered watcher. add() subscribes once,
 * under the class lock, before registering the watcher. The listener reads the concurrent set when
 * a message arrives, so watchers added or removed later are seen without further locking.
 */
package kd.bos.msgjet.websocket;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.extension.ExtensionFactory;
import kd.bos.instance.Instance;
import kd.bos.msgjet.channel.Channel;
import kd.bos.mq.support.QueueManager;

/**
 * The websocket sessions open at /msgwatch/*: every message that the msgjet channel brings to this
 * node goes to each of them. The channel is the msgjet Channel extension of the MQ type of region
 * msgjet (fakemq on a light-weight node), subscribed when the first session opens.
 */
public class MsgWatchers {

	/**
	 * A concurrent set, so the listener can iterate while sessions add or remove themselves.
	 */
	private static final Set<Consumer<String>> watchers = ConcurrentHashMap.newKeySet();

	private static boolean subscribed;

	public static void add(Consumer<String> watcher) {
		subscribe();
		watchers.add(watcher);
	}

	public static void remove(Consumer<String> watcher) {
		watchers.remove(watcher);
	}

	private static synchronized void subscribe() {
		if (subscribed) {
			return;
		}
		String type = Instance.isLightWeightDeploy() ? "fakemq" : QueueManager.getMQType("msgjet");
		Channel channel = ExtensionFactory.getExtensionFacotry(Channel.class).getExtension(type);
		Channel.reciver.addListener(message -> watchers.forEach(watcher -> watcher.accept(message)));
		channel.registerCustomer();
		// Set only after registration, so if registration throws, the flag stays false and the
		// next add() runs the subscription again.
		subscribed = true;
	}
}
