/*
 * Writes sharded-query samples that carry a call stack to the warning log, with the formatted
 * metrics first and the stack after them.
 */
package kd.bos.xdb.xpm.exporter.alarm;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.export.MetricsFormatter;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;

final class LogAlarm implements Alarm,XDBLogable {

	static LogAlarm INSTANCE = new LogAlarm();

	private LogAlarm() {
	}

	@Override
	public void alarm(Metrics metrics) {
		// Checking the warn level first skips the casting, filtering and formatting entirely when
		// warnings are off.
		if (log.isWarnEnabled()
				&& metrics instanceof QueryMetrics) {
			QueryMetrics qm = (QueryMetrics) metrics;
			if (!qm.isPerformanceMetricEnabled()
					|| !qm.getSQLFeature().isSharding()) {
				return;
			}
			String callStack = qm.getPerformanceMetric().getCallStack();
			if(callStack == null){
				return;
			}
			log.warn(logPrefix + MetricsFormatter.format(metrics) + '\n' + callStack);
		}
	}
}
