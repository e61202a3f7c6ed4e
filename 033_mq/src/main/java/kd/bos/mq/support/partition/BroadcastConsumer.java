/*
 * Each implementation, looked up by its name, asks the nodes to register consumers for a queue and
 * reports whether all, some or none did.
 */
package kd.bos.mq.support.partition;

/**
 * 让各节点为分区队列建立消费者的广播方式, 以扩展(kd.bos.mq.support.partition.BroadcastConsumer)按名登记
 */
public interface BroadcastConsumer {

	String getName();

	/**
	 * @return 全部节点、部分节点或没有节点建立了消费者
	 */
	BroadcastResType broadRegisterConsumer(String region, String queueName, String realQueueName, String appId);
}
