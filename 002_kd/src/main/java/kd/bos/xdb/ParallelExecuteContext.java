/*
 * Lifecycle hooks that ParallelExecutor calls on each parallel thread: setup at start, clear at
 * the end.
 */
package kd.bos.xdb;

public interface ParallelExecuteContext {

	void init();

	void setup();

	void clear();

	public boolean useArchiveRoute(String sql);

	public boolean writtenInTX(String name, String value);
}
