package kd.bos.ksql.shell;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.List;

/**
 * Hook for data sync: each KSQL text a KDStatement has run is handed to the handlers registered here (017_dts registers one).
 */
public final class DtsSqlHandle {
	private static final List<Consumer<String>> HANDLERS = new CopyOnWriteArrayList<>();

	private DtsSqlHandle() {
	}

	public static void register(Consumer<String> handler) {
		HANDLERS.add(handler);
	}

	public static void unregister(Consumer<String> handler) {
		HANDLERS.remove(handler);
	}

	public static void parse(String ksql) {
		for (Consumer<String> handler : HANDLERS) {
			handler.accept(ksql);
		}
	}
}
