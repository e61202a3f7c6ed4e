/*
 * Keeps one process-wide list of handlers and calls each, in registration order, with a SQL text
 * and its parameters.
 */
package kd.bos.ksql.shell;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.List;

/**
 * Hook for data sync: each KSQL text a KDStatement has run, and each write that 015's DB has run on a
 * prepared statement (with its parameters), is handed to the handlers registered here (017_dts registers one).
 */
public final class DtsSqlHandle {
	/**
	 * Copy-on-write lets handlers register or unregister while parse iterates; each parse sees the
	 * list as it was when it began. A handler that throws stops the remaining handlers.
	 */
	private static final List<BiConsumer<String, Object[]>> HANDLERS = new CopyOnWriteArrayList<>();

	private DtsSqlHandle() {
	}

	public static void register(BiConsumer<String, Object[]> handler) {
		HANDLERS.add(handler);
	}

	public static void unregister(BiConsumer<String, Object[]> handler) {
		HANDLERS.remove(handler);
	}

	public static void parse(String ksql, Object... params) {
		for (BiConsumer<String, Object[]> handler : HANDLERS) {
			handler.accept(ksql, params);
		}
	}
}
