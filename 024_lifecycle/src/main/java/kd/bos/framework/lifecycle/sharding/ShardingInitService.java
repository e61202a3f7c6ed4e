package kd.bos.framework.lifecycle.sharding;

import kd.bos.framework.lifecycle.Service;

/**
 * 分片初始化服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class ShardingInitService implements Service {

	private boolean started;

	@Override
	public String getName() {
		return "ShardingInitService";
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
