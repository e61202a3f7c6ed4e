/*
 * A process-wide registry of SQL inspectors. register adds a consumer, isEnable reports whether
 * any consumer exists, and filter passes one log item to each consumer in the order they were
 * registered.
 */
package kd.bos.ksql;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.List;
import kd.bos.ksql.shell.trace.LogItem;

/**
 * Hands each statement's log item to the registered SQL inspectors; on only when one is registered.
 */
public final class InspectSqlManageAdpter {
	/**
	 * A CopyOnWriteArrayList lets filter iterate while another thread registers. A consumer
	 * registered twice is called twice.
	 */
	private static final List<Consumer<LogItem>> INSPECTORS = new CopyOnWriteArrayList<>();

	private InspectSqlManageAdpter() {
	}

	public static void register(Consumer<LogItem> inspector) {
		INSPECTORS.add(inspector);
	}

	public static boolean isEnable() {
		return !INSPECTORS.isEmpty();
	}

	public static void filter(LogItem logItem) {
		// A null item reaches no inspector.
		if (logItem == null) {
			return;
		}
		for (Consumer<LogItem> inspector : INSPECTORS) {
			inspector.accept(logItem);
		}
	}
}
