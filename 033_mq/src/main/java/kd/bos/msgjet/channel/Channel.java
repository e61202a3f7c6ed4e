/*
 * All implementations share the single interface constant reciver as their delivery point.
 */
package kd.bos.msgjet.channel;

/**
 * 消息推送(msgjet)在集群节点间的通道: send 的文本到达每个已 registerCustomer 的节点, 交给 {@link #reciver}
 */
public interface Channel {

	Reciver reciver = new Reciver();

	void registerCustomer();

	void send(String message);
}
