/*
 * Maps the configured alarm type to a shared singleton, and any unmatched type falls back to
 * logging.
 */
package kd.bos.xdb.xpm.exporter.alarm;

import kd.bos.xdb.xpm.config.XpmConfig;

final class AlarmFactory {
	static Alarm getAlarm() {
		switch (XpmConfig.getAlarmType()) {
		case std:
			return StdOutAlarm.INSTANCE;
		case bill:
			return BosBillAlarm.INSTANCE;
		default:
			return LogAlarm.INSTANCE;
		}
	}
}
