package kd.bos.flydb.starter;

import kd.bos.framework.lifecycle.Service;

/**
 * FlyDB 客户端服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class FlyDBClientService implements Service {

	private boolean started;

	@Override
	public String getName() {
		return "FlyDBClientService";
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
