/*
 * Wraps one shared profiler instance and forwards commands to it.
 */
package kd.bos.eye.api.flamegraphs.profiler;

import java.io.IOException;

/**
 * The async-profiler of this JVM (one.profiler.AsyncProfiler, whose native methods are bound to
 * that class), loaded from a library file.
 */
public class AsyncProfiler {

	private static AsyncProfiler instance;

	private final one.profiler.AsyncProfiler profiler;

	private AsyncProfiler(one.profiler.AsyncProfiler profiler) {
		this.profiler = profiler;
	}

	/**
	 * Synchronized so that concurrent first calls create only one wrapper; once it exists, the
	 * libPath of every later call is ignored and the first library loaded stays in use.
	 */
	public static synchronized AsyncProfiler getInstance(String libPath) {
		if (instance == null) {
			instance = new AsyncProfiler(one.profiler.AsyncProfiler.getInstance(libPath));
		}
		return instance;
	}

	/**
	 * Runs a profiler command such as "start,event=cpu" or "stop,file=..." and answers its reply.
	 */
	public String execute(String command) throws IOException {
		return profiler.execute(command);
	}
}
