/*
 * Result of a broadcast: every node, some node, or no node registered a consumer.
 */
package kd.bos.mq.support.partition;

/**
 * 广播注册消费者的结果
 */
public enum BroadcastResType {
	ALL, ANYONE, NONE
}
