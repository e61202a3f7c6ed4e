/*
 * Gets a new channel on the connection for the region's settings key. It counts how often that
 * connection gave null instead of a channel; the count lasts for the life of the class and only
 * grows.
 */
package kd.bos.mq.rabbit;

import java.util.concurrent.atomic.AtomicInteger;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.rabbitmq.RabbitmqFactory;

/**
 * RabbitMQ 通道: 区段的服务配置取 mq.server.&lt;region&gt;, 没有时取 mq.server(properties 文本: host, port, user,
 * password, vhost); 每个配置一条连接(RabbitmqFactory), 每次取一个新通道。
 */
public class ChannelFactory {

	private static final AtomicInteger nullChannelCount = new AtomicInteger();

	private ChannelFactory() {
	}

	public static Channel getChannel(String region) {
		String serverKey = System.getProperty("mq.server." + region) != null ? "mq.server." + region : "mq.server";
		try {
			// A null channel is counted and then returned to the caller as it is. Only exceptions
			// are turned into KDException with rabbitmqException.
			Channel channel = RabbitmqFactory.getConnection(serverKey).createChannel();
			if (channel == null) {
				nullChannelCount.incrementAndGet();
			}
			return channel;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "can't get channel for " + region + ": " + e.getMessage());
		}
	}

	/**
	 * How often a connection had no channel left to give (amqp-client answers null when all its
	 * channel numbers are in use).
	 */
	public static int getChannnelNullCount() {
		return nullChannelCount.get();
	}
}
