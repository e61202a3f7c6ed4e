/*
 * Contract for a configuration source: it names itself through spiName, serves keys and values,
 * and lists required system properties and app names. Change listening is optional, and the
 * default ignores listeners.
 */
package kd.bos.config.client;

import java.util.Iterator;

import kd.bos.util.ConfigurationChangeListener;

/**
 * 配置服务扩展点, 登记于 META-INF/kd/extensions/kd.bos.config.client.ConfigService, 按 configServer.types 取用
 */
public interface ConfigService {

	String spiName();

	void setConfigAppName(String configAppName);

	String getConfigAppName();

	Iterator<String> keys();

	String getProperty(String key, String defaultValue);

	/**
	 * 初始化前必须存在的系统属性
	 */
	String[] needProperties();

	String[] getConfigAppNames();

	/**
	 * 变量所在的应用名, null 表示不使用变量
	 */
	String getVarConfigName();

	/**
	 * 当前应用的配置项变化时通知; 不能通知的服务可不实现
	 */
	default void addConfigurationChangeListener(ConfigurationChangeListener listener) {
	}
}
