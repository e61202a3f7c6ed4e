/*
 * Hands each received message to the listeners in the order they registered.
 */
package kd.bos.msgjet.channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 本节点收到的通道消息, 依次交给登记的监听者
 */
public class Reciver {

	/**
	 * CopyOnWriteArrayList lets listeners be added while a message is being delivered; that
	 * delivery keeps using the list as it was when it began.
	 */
	private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Consumer<String> listener) {
		listeners.add(listener);
	}

	public void recive(String message) {
		// A listener that throws stops delivery to the listeners after it.
		for (Consumer<String> listener : listeners) {
			listener.accept(message);
		}
	}
}
