/*
 * Starts the periodic health-indicator inspection by calling IndicatorsInspect's static start
 * method through reflection. Only when that call returns does it mark the service started through
 * IdleService; any failure propagates as an unchecked exception.
 */
package kd.bos.mservice;

import java.lang.reflect.InvocationTargetException;

import kd.bos.framework.lifecycle.IdleService;

/**
 * 微服务健康服务：启动节点健康指标的定时巡检（042_indicator 的 IndicatorsInspect，依赖本模块之上的部件，故经反射调用）
 */
public class HealthService extends IdleService {

	private static final String INDICATORS_INSPECT = "kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect";

	@Override
	public void start() {
		try {
			Class.forName(INDICATORS_INSPECT).getMethod("start").invoke(null);
		} catch (InvocationTargetException e) {
			// Unwraps the inspection's own exception: runtime exceptions are rethrown unchanged,
			// anything else is wrapped.
			Throwable t = e.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Can't start health inspection by " + INDICATORS_INSPECT, e);
		}
		super.start();
	}
}
