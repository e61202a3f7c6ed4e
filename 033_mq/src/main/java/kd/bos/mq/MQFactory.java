/*
 * The entry point for making publishers. get() hands out a single lazily built MQCreateFactory,
 * and callers choose a publisher by region and definition name, appid-prefixed definition, real
 * queue name or partition strategy.
 */
package kd.bos.mq;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.MQCreateFactory;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * 消息队列工厂。各类 MQ 的实现以扩展(kd.bos.mq.MQFactory)按类型名登记; get() 给出按区段路由到其类型的工厂
 */
public abstract class MQFactory {

	/**
	 * Holder idiom: the factory is built on the first get() call, and class initialization makes
	 * that build happen once even with concurrent callers.
	 */
	private static class Holder {
		private static final MQFactory factory = new MQCreateFactory();
	}

	public static MQFactory get() {
		return Holder.factory;
	}

	/**
	 * 发布到区段 region 的队列 queue(定义名)
	 */
	public abstract MessagePublisher createSimplePublisher(String region, String queue);

	/**
	 * 发布到带 appid 前缀的队列
	 */
	public abstract MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid);

	/**
	 * 发布到真实队列名(已含区段等)
	 */
	public abstract MessagePublisher $createPublisherWithRealQueueName(String region, String queueRealName);

	/**
	 * 分区型发布者: 消息按 partitionStrategy 分到分区队列
	 */
	public abstract MessagePublisher createPartitionPublisher(String region, String queue,
			PartitionStrategy partitionStrategy);
}
