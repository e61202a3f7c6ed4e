/*
 * Builds the monitor server, mounts every handler through MonitorInstaller and starts it, all
 * under the class lock so concurrent callers start it only once.
 */
package kd.bos.monitor;

import java.io.IOException;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;

/**
 * Starts the node's own monitor HTTP server on MONITOR_HTTP_PORT (9999 by default) with every
 * monitor handler mounted. A second call keeps the server already running.
 */
public class MonitorServerMain {

	private static MonitorHttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		// server is assigned only after start returns, so a failure in parsing the port, mounting
		// or binding leaves it null and a later call tries again.
		MonitorHttpServer s = new MonitorHttpServer(Integer.parseInt(MonitorConfig.getMonitorPort()));
		MonitorInstaller.install(s);
		s.start();
		server = s;
	}

	/**
	 * The running monitor server, null before start.
	 */
	public static MonitorHttpServer getServer() {
		return server;
	}
}
