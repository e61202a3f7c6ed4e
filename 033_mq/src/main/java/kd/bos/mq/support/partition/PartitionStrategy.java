package kd.bos.mq.support.partition;

/**
 * 分区发布的分区规则
 */
public enum PartitionStrategy {
	/**
	 * 按应用分区: 每个 appId 一个队列
	 */
	APP_ID
}
