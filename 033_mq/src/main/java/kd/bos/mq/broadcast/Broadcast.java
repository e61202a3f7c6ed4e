/*
 * Contract for a broadcast transport. BroadcastService picks the implementation by MQ type and
 * passes it already-serialized call bytes.
 */
package kd.bos.mq.broadcast;

/**
 * 集群广播: 每个节点收到全部广播消息, 交给 {@link MessageReceive}。各类 MQ 的实现以扩展(kd.bos.mq.broadcast.Broadcast)按类型名登记
 */
public abstract class Broadcast {

	/**
	 * 本节点开始接收广播
	 */
	public abstract void registerBroadcastConsumer();

	public abstract void broadcastMessage(byte[] message);

	public abstract void broadcastMessage(String appid, byte[] message);
}
