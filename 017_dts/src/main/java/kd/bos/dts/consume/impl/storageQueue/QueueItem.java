/*
 * Wraps one value held in the local storage queue; the value is fixed at construction, while the
 * message id starts at zero until setMessageId assigns it.
 */
package kd.bos.dts.consume.impl.storageQueue;

/**
 * 本地存储队列中的一条消息
 */
public class QueueItem<E> {
	private final E value;
	private long messageId;

	public QueueItem(E value) {
		this.value = value;
	}

	public E getValue() {
		return value;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
}
