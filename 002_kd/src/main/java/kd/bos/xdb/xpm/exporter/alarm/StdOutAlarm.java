/*
 * Prints sharded-query samples that carry a call stack, applying the same filters as the log alarm
 * but with no level check.
 */
package kd.bos.xdb.xpm.exporter.alarm;

import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.export.MetricsFormatter;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;

final class StdOutAlarm implements Alarm {

	static StdOutAlarm INSTANCE = new StdOutAlarm();

	private StdOutAlarm() {
	}

	@Override
	public void alarm(Metrics metrics) {
		if (metrics instanceof QueryMetrics) {
			QueryMetrics qm = (QueryMetrics) metrics;
			if (!qm.isPerformanceMetricEnabled() || !qm.getSQLFeature().isSharding()) {
				return;
			}
			String callStack = qm.getPerformanceMetric().getCallStack();
			if (callStack == null) {
				return;
			}
			// Output goes to System.err, not System.out.
			System.err.println(logPrefix + MetricsFormatter.format(metrics) + '\n' + callStack);
		}
	}
}
