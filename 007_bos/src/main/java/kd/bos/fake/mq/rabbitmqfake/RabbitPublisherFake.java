/*
 * Publishes to one named queue on the fake default exchange. Each non-partitioned publish method,
 * transactional and delayed ones included, ends in the four-argument publish0, which hands the
 * body straight to Channel.publish. The partition-key methods throw instead.
 */
package kd.bos.fake.mq.rabbitmqfake;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessagePublisher;

public class RabbitPublisherFake implements MessagePublisher {
	/**
	 * Real queue name resolved by the factory; region is not kept.
	 */
	String queueName;

	public RabbitPublisherFake(String region,String queueName) {
		this.queueName=queueName;
	}
	
	@Override
	public void publish(byte[] message) {
		publish0(message);
		
	}

	@Override
	public void publish(String message) {
		publish0(message);
		
	}

	@Override
	public void publish(Object message) {
		publish0(message);
		
	}

	@Override
	public void publishInDbTranscation(String routKey, Object message) {
		publish0(message, null, true, routKey);
		
	}

	@Override
	public void publishInDbTranscation(Object message) {
		publish0(message, null, true, "");
		
	}

	@Override
	public void publishDelayInDbTranscation(Object message, int seconds) {
		publish0(message,null, true, "");
		
	}

	@Override
	public void publishDelay(Object message, int seconds) {
		// The delay is not applied; the message goes out at once, like a plain publish.
		publish0(message,null, false, null);
		
	}

	private void publish0(Object message) {
		publish0(message,null, false, null);
	}

	private void publish0(Object body, String consumeSynchronizeTag,boolean indbtrans,String routeKey) {
		// Only the body and the stored queue name are used; the tag, transaction flag and route
		// key do not change delivery.
		Channel.publish("",getQueueName(),body);
	}




	@Override
	public void close() {
		
	}

	@Override
	public void $$publishConfirm(byte[] message) {
		publish0(message,null, false, null);
		
	}

	@Override
	public void publish(Object message, String partitionKey) {
		// Partitioned publishing is refused here, just as
		// RabbitFactoryFake.createPartitionPublisher refuses it.
		throw new KDException(BosErrorCode.mqException, "can't publish message with partitionKey directly!");
		
	}

	@Override
	public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
		throw new KDException(BosErrorCode.mqException, "can't publishInDbTranscation message with partitionKey directly!");
		
	}

	@Override
	public void publishDelay(Object message, int seconds, String partitionKey) {
		throw new KDException(BosErrorCode.mqException, "can't publishDelay message with partitionKey directly!");
		
	}

	private String getQueueName() {
		return queueName;
	}

}
