/*
 * Lifecycle service whose start builds the global configuration through ConfigurationFactory and
 * then marks itself started; stop only clears the flag, which is volatile so other threads see it.
 */
package kd.bos.framework.lifecycle.services;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.framework.lifecycle.Service;

/**
 * 启动配置客户端: 按服务层选定的配置工厂加载配置
 */
public class ConfigurationService implements Service {

	private volatile boolean started;

	@Override
	public String getName() {
		return "ConfigurationService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		ConfigurationFactory.getGlobalConfiguration();
		started = true;
	}

	@Override
	public void stop() {
		started = false;
	}
}
