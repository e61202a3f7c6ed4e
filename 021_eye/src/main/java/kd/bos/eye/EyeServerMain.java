/*
 * The single console server lives in a static field guarded by the class lock. Routes are
 * installed before start, so the first request already finds them.
 */
package kd.bos.eye;

import java.io.IOException;

import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.EyeHttpServer;
import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.monitor.MonitorServerMain;
import kd.bos.util.StringUtils;

/**
 * Starts the console's own HTTP server on EYE_HTTP_PORT (9999 by default) with every console route
 * mounted under /monitor, and mounts them on the node's monitor server too when it runs: the other
 * nodes call this node's console routes at the monitor address it publishes. A second call keeps
 * the server already running.
 */
public class EyeServerMain {

	/**
	 * Assigned only after the server has started, so a failed install or start leaves it null and
	 * a later call tries again.
	 */
	private static EyeHttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		String port = EyeConfig.getEyePort();
		// A blank port falls back to 9999 and surrounding spaces are trimmed. A non-numeric value
		// makes parseInt throw NumberFormatException.
		EyeHttpServer s = new EyeHttpServer(Integer.parseInt(StringUtils.isEmpty(port) ? "9999" : port.trim()));
		EyeInstaller.install(s);
		s.start();
		server = s;
		if (MonitorServerMain.getServer() != null) {
			EyeInstaller.install(MonitorServerMain.getServer());
		}
	}
}
