/*
 * Entry point that drops samples while alarms are disabled and otherwise forwards each one to the
 * configured alarm.
 */
package kd.bos.xdb.xpm.exporter.alarm;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.Metrics;

public final class Alarms implements XDBLogable{
	public static void alarm(Metrics metrics) {
		if (!XpmConfig.isAlarmEnabled()) {
			return;
		}
		AlarmFactory.getAlarm().alarm(metrics);
	}
}
