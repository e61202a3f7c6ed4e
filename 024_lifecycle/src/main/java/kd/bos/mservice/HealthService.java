package kd.bos.mservice;

import kd.bos.framework.lifecycle.Service;

/**
 * 微服务健康服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class HealthService implements Service {

	private boolean started;

	@Override
	public String getName() {
		return "HealthService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		started = true;
	}

	@Override
	public void stop() {
		started = false;
	}
}
