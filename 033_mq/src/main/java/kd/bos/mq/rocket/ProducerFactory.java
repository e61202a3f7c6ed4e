/*
 * Derives the region key and topic names as the Kafka variant does, and shares producers. Here
 * there is one DefaultMQProducer per name server and instance name pair, and it is started inside
 * computeIfAbsent before anyone can use it.
 */
package kd.bos.mq.rocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.rocketmq.RocketmqFactory;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;

/**
 * RocketMQ producers, one per name server and instance name, started on first use; the broker
 * creates a queue's topic on its first message.
 */
public class ProducerFactory {

	private static final Map<String, DefaultMQProducer> producers = new ConcurrentHashMap<>();

	private ProducerFactory() {
	}

	/**
	 * The server key of a region: mq.server.&lt;region&gt; when set, else mq.server.
	 */
	public static String getRegionServerKey(String region) {
		return System.getProperty("mq.server." + region) != null ? "mq.server." + region : "mq.server";
	}

	/**
	 * Topic (and producer group) name of a queue: the vhost and the real queue name, with the dots
	 * that topic names may not hold turned into underscores.
	 */
	public static String getTopicAndGroupName(String vhost, String queueName) {
		return (vhost + "_" + queueName).replace('.', '_');
	}

	public static MQProducer getProducer(String region, String queueName, RocketInfo rocketInfo) {
		String instanceName = RocketmqFactory.getInstanceName(region);
		DefaultMQProducer producer = producers.computeIfAbsent(rocketInfo.getHost() + "#" + instanceName, k -> {
			// The producer group is the vhost plus "_producer", so producers of one vhost under
			// different instance names share a group name.
			DefaultMQProducer p = new DefaultMQProducer(rocketInfo.getVhost() + "_producer");
			p.setNamesrvAddr(rocketInfo.getHost());
			p.setInstanceName(instanceName);
			try {
				p.start();
			} catch (MQClientException e) {
				// A start failure becomes KDException with rocketmqException. computeIfAbsent then
				// stores nothing, so the next call builds and starts a new producer.
				throw new KDException(e, BosErrorCode.rocketmqException, e.getMessage());
			}
			return p;
		});
		return producer;
	}
}
