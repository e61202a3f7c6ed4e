package kd.bos.mq;

/**
 * 消息消费者: 队列定义里的 consumer 类, 需有公共无参构造
 */
public interface MessageConsumer {

	/**
	 * @param message   消息体
	 * @param messageId 消息 id, 交给 acker
	 * @param resend    是否重投
	 * @param acker     确认消息
	 */
	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
