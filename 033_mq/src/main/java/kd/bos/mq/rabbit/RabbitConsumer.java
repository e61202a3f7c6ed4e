/*
 * An abstract base that keeps a consumer's region and its current channel. Subclasses supply the
 * Consumer behavior.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import kd.bos.mq.support.Consumer;

/**
 * RabbitMQ 队列上的消费者的共同部分: 所在区段与所用的通道(通道断开后换上 ChannelFactory 的新通道再启动)。
 * 消费本身由 rabbitmq 类型的实现提供, 它不在本构建中。
 */
public abstract class RabbitConsumer implements Consumer {

	/**
	 * final, so a consumer stays on its region; only the channel can be swapped.
	 */
	private final String region;
	/**
	 * volatile so a channel swapped in by setChannel is seen by threads that call getChannel
	 * later.
	 */
	private volatile Channel channel;

	protected RabbitConsumer(String region, Channel channel) {
		this.region = region;
		this.channel = channel;
	}

	public String getRegion() {
		return region;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	/**
	 * 消息被确认(ack/deny/discard)后回告消费者
	 */
	public interface AckedCallBack {
		void onAcked(String messageId);
	}
}
