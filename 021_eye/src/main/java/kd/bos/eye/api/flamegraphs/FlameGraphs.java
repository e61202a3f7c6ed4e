/*
 * Forwards lookups to FlameGraphsCache, giving callers one place to read a task's status message
 * and finished file by id.
 */
package kd.bos.eye.api.flamegraphs;

import java.io.InputStream;

import kd.bos.eye.api.flamegraphs.cache.FlameGraphsCache;

/**
 * Results of the flame graph tasks, by the id that MyAsyncProfiler.execute returned.
 */
public class FlameGraphs {

	public static FlameGraphsMsg getMsg(String id) {
		return FlameGraphsCache.getMsg(id);
	}

	/**
	 * The HTML file of a finished task, null while there is none.
	 */
	public static InputStream getInputStream(String id) {
		return FlameGraphsCache.getInputStream(id);
	}
}
