/*
 * Builds a text dump of every thread of this JVM from ThreadMXBean and sends it with status 202.
 * ThreadInfo here is java.lang.management.ThreadInfo, not the entity class of the same name.
 */
package kd.bos.monitor.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import kd.bos.monitor.httpserver.InnerHandler;

/**
 * This node's threads with their stacks and locks, as text.
 */
public class ThreadDumpHandler extends InnerHandler {

	public ThreadDumpHandler(String context) {
		super(context);
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Asks for locked monitors, synchronizers and all stack frames, but only the lock each
		// thread waits on is printed.
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true, Integer.MAX_VALUE)) {
			// The heading line reads, for example, "main" id=1 RUNNABLE, and is followed by one
			// "at" line per frame and a blank line.
			sb.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
					.append(' ').append(info.getThreadState());
			if (info.getLockName() != null) {
				sb.append(" on ").append(info.getLockName());
			}
			sb.append('\n');
			for (StackTraceElement e : info.getStackTrace()) {
				sb.append("\tat ").append(e).append('\n');
			}
			sb.append('\n');
		}
		write(sb.toString(), "text/plain; charset=UTF-8", 202, exchange);
	}
}
