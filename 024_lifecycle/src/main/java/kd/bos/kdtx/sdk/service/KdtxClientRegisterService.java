package kd.bos.kdtx.sdk.service;

import kd.bos.framework.lifecycle.Service;

/**
 * 分布式事务客户端注册服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class KdtxClientRegisterService implements Service {

	private boolean started;

	@Override
	public String getName() {
		return "KdtxClientRegisterService";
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
