/*
 * Serves the same text dump as ThreadDumpHandler, under the path the cluster-wide dump calls.
 */
package kd.bos.monitor.thread;

/**
 * This node's thread dump as the cluster-wide dump (ThreadDumpAllHandler) fetches it.
 */
public class ThreadDumpProxyHandler extends ThreadDumpHandler {

	public ThreadDumpProxyHandler(String context) {
		super(context);
	}
}
