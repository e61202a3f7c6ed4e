/*
 * Provides a base service whose start and stop only set the flag that isStarted reports. Its name
 * is the runtime subclass's simple name, e.g. "PreHeatService". Subclasses that do real work call
 * super.start to record the state.
 */
package kd.bos.framework.lifecycle;

/**
 * 启动、停止时只记状态的服务（构建中尚无需启动之物的服务直接用它）；服务名为类的简单名
 */
public abstract class IdleService implements Service {

	private boolean started;

	@Override
	public String getName() {
		return getClass().getSimpleName();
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
