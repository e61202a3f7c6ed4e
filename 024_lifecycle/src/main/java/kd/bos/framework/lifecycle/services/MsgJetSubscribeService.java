package kd.bos.framework.lifecycle.services;

import kd.bos.framework.lifecycle.Service;

/**
 * 消息通道订阅服务。构建中尚无其实现，启动时不做任何事，只记状态
 */
public class MsgJetSubscribeService implements Service {

	private boolean started;

	@Override
	public String getName() {
		return "MsgJetSubscribeService";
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
