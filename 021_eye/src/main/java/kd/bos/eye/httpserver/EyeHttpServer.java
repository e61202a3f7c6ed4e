/*
 * Runs the console's HTTP server on the given port, using a pool named eye-http sized by THREADS.
 * It also exposes the bound port and an immediate stop.
 */
package kd.bos.eye.httpserver;

import java.io.IOException;

import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.threads.ThreadPools;

/**
 * The console's own HTTP server: the monitor's (JDK HttpServer, paths mounted as prefixes) on
 * platform-managed threads.
 */
public class EyeHttpServer extends MonitorHttpServer {

	private static final int THREADS = 50;

	public EyeHttpServer(int port) throws IOException {
		// platform-managed threads: the handlers reach the database (DB checks the thread context)
		super(port, ThreadPools.newCachedExecutorService("eye-http", THREADS, THREADS));
	}

	/**
	 * Reads the port from the address the server is bound to.
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for open exchanges to finish.
		server.stop(0);
	}
}
