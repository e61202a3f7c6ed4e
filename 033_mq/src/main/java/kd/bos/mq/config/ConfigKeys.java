/*
 * Holds MQ configuration constants. Only the list of JMS provider type names is defined.
 */
package kd.bos.mq.config;

/**
 * MQ 配置常量
 */
public class ConfigKeys {

	/**
	 * mq.server 的 type 为这些 JMS 服务之一时, 按 jms 类型接入
	 */
	public static final String[] JMS_PROVIDERS = { "activemq", "artemis", "ibmmq" };

	private ConfigKeys() {
	}
}
