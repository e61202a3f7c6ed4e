/*
 * Writes audit text at WARN level. log passes text through unchanged, while report prefixes it
 * with the current Audit's request facts and the cost item's name.
 */
package kd.bos.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes audit messages to the log "kd.bos.audit.AuditLogger".
 */
class AuditLogger {

	private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);

	static void log(String msg) {
		logger.warn(msg);
	}

	/**
	 * Writes a cost item's message with the request's trace id, account and version.
	 *
	 * @return false when there is no message to write
	 */
	static boolean report(CostItem ci, String msg) {
		if (msg == null || msg.isEmpty()) {
			return false;
		}
		Audit audit = Audit.get();
		// With no Audit or no context, the trace, account and version prefix is skipped, leaving
		// just "[name] msg".
		AuditLogContext ctx = audit == null ? null : audit.getAuditLogContext();
		StringBuilder sb = new StringBuilder(msg.length() + 64);
		if (ctx != null) {
			sb.append("[traceId=").append(ctx.getTraceId()).append("][account=").append(ctx.getAccountName())
					.append("][version=").append(ctx.getVersion()).append("]");
		}
		sb.append('[').append(ci.getName()).append("] ").append(msg);
		logger.warn(sb.toString());
		return true;
	}
}
