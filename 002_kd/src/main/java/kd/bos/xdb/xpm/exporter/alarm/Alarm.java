/*
 * Contract for reporting one metrics sample; each implementation picks its own output target.
 */
package kd.bos.xdb.xpm.exporter.alarm;

import kd.bos.xdb.xpm.metrics.Metrics;

@FunctionalInterface
public interface Alarm {
	static final String logPrefix = "[alarm] ";
	void alarm(Metrics metrics);
}
