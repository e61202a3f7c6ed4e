/*
 * Creates publishers that post to queues on the fake default exchange. Queue names are resolved
 * through QueueManager, and partitioned publishing is refused.
 */
package kd.bos.fake.mq;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fake.mq.rabbitmqfake.Channel;
import kd.bos.fake.mq.rabbitmqfake.RabbitPublisherFake;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;

public class RabbitFactoryFake extends MQFactory {
	
	@Override
	public MessagePublisher createSimplePublisher(String region, String queueName) {
		// Declaring here gives the queue a QueueFake on the default exchange before anything is
		// published to it.
		String queueRealName = QueueManager.getRealQueueName(region, queueName);
		Channel.queueDeclare("",queueRealName);
		return new RabbitPublisherFake(region, queueRealName);
	}
	
	@Override
	public MessagePublisher $createPublisherWithRealQueueName(String region, String queueRealName) {
		// Takes the real name as given and declares nothing, unlike the other two publisher
		// factories.
		return new RabbitPublisherFake(region, queueRealName);
	}
	
	@Override
	public MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid) {
		String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(), appid);
		Channel.queueDeclare("",queueRealName);
		return new RabbitPublisherFake(region, queueRealName);
	}
	
	@Override
	public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy partitionStrategy) {
		// Always throws, so callers must use the simple or appid publishers.
		throw new KDException(BosErrorCode.mqException, "can't createPartitionPublisher directly!");
	}
	
}
