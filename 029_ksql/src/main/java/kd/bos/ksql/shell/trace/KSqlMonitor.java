/*
 * Keeps one process-wide concurrent map from each connection to its ConnectionInfo. The getter
 * returns the live map itself, not a copy, so callers add and remove entries directly and see each
 * other's changes.
 */
package kd.bos.ksql.shell.trace;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * The connections open while tracing is on, with their last statements.
 */
public final class KSqlMonitor {
	private static final Map<Connection, ConnectionInfo> ACTIVE = new ConcurrentHashMap<>();

	private KSqlMonitor() {
	}

	public static Map<Connection, ConnectionInfo> getActivateConnectionMap() {
		return ACTIVE;
	}
}
