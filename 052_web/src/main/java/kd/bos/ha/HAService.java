/*
 * Starts the node's alarm monitor by loading HAMonitor by name and calling its static start
 * through reflection. A RuntimeException thrown inside start is rethrown unchanged, and any other
 * cause is wrapped. super.start runs only once the monitor has started.
 */
package kd.bos.ha;

import java.lang.reflect.InvocationTargetException;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 高可用服务：启动本节点的告警监控（021_eye 的 HAMonitor：按控制台的告警策略检查本节点的指标并执行告警动作，
 * 依赖本模块之上的部件，故经反射调用）。优雅停止由 ServiceInitListener 的关闭钩子按 ServerManager 的活动请求数完成
 */
public class HAService extends IdleService {

	private static final String HA_MONITOR = "kd.bos.eye.api.alarm.monitor.HAMonitor";

	@Override
	public void start() {
		try {
			Class.forName(HA_MONITOR).getMethod("start").invoke(null);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Can't start the HA monitor by " + HA_MONITOR, e);
		}
		super.start();
	}
}
