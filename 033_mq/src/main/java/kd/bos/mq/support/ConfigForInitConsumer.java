/*
 * Reads the system properties that decide whether this node builds queue consumers, globally and
 * per region, both defaulting to true, and asks the instance whether the monitor has paused this
 * node's service.
 */
package kd.bos.mq.support;

import kd.bos.instance.Instance;

/**
 * 本节点是否建立队列消费者: mq.consumer.register(默认 true), 区段可用 mq.consumer.register.&lt;region&gt; 单独关闭;
 * 监控台暂停了本节点的服务时, 消费者等到恢复再建。
 */
public class ConfigForInitConsumer {

	private static final String CONSUMER_REGISTER = "mq.consumer.register";

	private ConfigForInitConsumer() {
	}

	public static boolean isConsumerEnable() {
		// Boolean.parseBoolean accepts only true in any letter case, so a value such as yes or 1
		// turns consumers off.
		return Boolean.parseBoolean(System.getProperty(CONSUMER_REGISTER, "true"));
	}

	public static boolean isNotInitConsumer() {
		return !isConsumerEnable();
	}

	public static boolean isConsumerRegionEnable(String region) {
		return Boolean.parseBoolean(System.getProperty(CONSUMER_REGISTER + "." + region, "true"));
	}

	public static boolean needWaitingInitConsumer() {
		return Instance.isPausedServiceByMonitor();
	}
}
