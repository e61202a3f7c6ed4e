/*
 * Minimal configuration that reads the environment variable first, then the system property, then
 * the caller's default, while keys lists only environment variable names.
 */
package kd.bos.config.client.impl;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.config.client.Configuration;

/**
 * 如果是微内核模式,需要实现最基本的配置服务,提供系统属性,系统环境变量取值
 * 此处优先级为系统环境变量 {@link #getProperty(String, String)}
 */
public class MicroKernelConfiguration extends Configuration {

	/**
	 * 是否已经初始化
	 */
	private AtomicBoolean inited = new AtomicBoolean(false);

	public Iterator<String> keys() {
		return System.getenv().keySet().iterator();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// Only the first getProperty call on this instance runs this step, giving configUrl a
		// default from default.zk.url, or localhost:2181.
		if (inited.compareAndSet(false, true)) {
			// 可能未进行配置服务初始化,查询默认定义的配置服务地址
			if (System.getProperty("configUrl") == null) {
				System.setProperty("configUrl", System.getProperty("default.zk.url", "localhost:2181"));
			}
		}
		String v = System.getenv(key);
		if (v == null) {
			v = System.getProperty(key);
		}
		if (v == null) {
			v = defaultValue;
		}
		return v;
	}

}
