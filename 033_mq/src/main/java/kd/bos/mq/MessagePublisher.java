/*
 * Publishing operations for one queue: bytes, strings or objects, sent at once, delayed, tied to a
 * database transaction, keyed to a partition or confirmed by the server. close releases the
 * publisher.
 */
package kd.bos.mq;

/**
 * 消息发布者
 */
public interface MessagePublisher {

	void publish(byte[] message);

	void publish(String message);

	void publish(Object message);

	/**
	 * 分区发布: partitionKey 决定分区
	 */
	void publish(Object message, String partitionKey);

	/**
	 * 随数据库事务提交发布, routKey 为事务路由
	 */
	void publishInDbTranscation(String routKey, Object message);

	/**
	 * Transactional publish without a route key.
	 */
	void publishInDbTranscation(Object message);

	void publishInDbTranscation(String routKey, Object message, String partitionKey);

	void publishDelayInDbTranscation(Object message, int seconds);

	/**
	 * 延迟 seconds 秒后投递
	 */
	void publishDelay(Object message, int seconds);

	void publishDelay(Object message, int seconds, String partitionKey);

	/**
	 * 发布并等待服务端确认
	 */
	void $$publishConfirm(byte[] message);

	void close();
}
