/*
 * The callback handed to a consumer, used to settle each message by id.
 */
package kd.bos.mq;

/**
 * 消息确认: 处理成功 ack, 失败重投 deny, 丢弃 discard
 */
public interface MessageAcker {

	void ack(String messageId);

	void deny(String messageId);

	void discard(String messageId);
}
