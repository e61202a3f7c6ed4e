/*
 * Read by AuditLogger.report to prefix each audit message.
 */
package kd.bos.audit;

/**
 * Facts of the current request written with each audit report.
 */
public interface AuditLogContext {

	String getTraceId();

	String getAccountName();

	String getVersion();
}
