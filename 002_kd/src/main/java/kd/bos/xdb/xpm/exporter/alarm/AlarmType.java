/*
 * Alarm output targets: the logger, the standard error stream, or database tables.
 */
package kd.bos.xdb.xpm.exporter.alarm;

public enum AlarmType {
	log, std, bill;
}
