/*
 * Holds a port open, points the monitor service at it, and checks that start throws KDException
 * and leaves the service not started.
 */
package kd.bos.monitor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.monitor.service.MonitorServerService;

/**
 * A monitor port that is taken fails the service's start, and the service is not started.
 */
class MonitorServerServiceFailTest {

	@Test
	void aTakenPortFailsTheStart() throws Exception {
		// Port 0 lets the system pick a free port. The socket stays bound for the whole block, so
		// the port is still taken when the service tries to bind it.
		try (ServerSocket taken = new ServerSocket(0)) {
			System.setProperty("clusterName", "mon");
			System.setProperty("MONITOR_HTTP_PORT", String.valueOf(taken.getLocalPort()));
			MonitorServerService service = new MonitorServerService();
			assertThrows(KDException.class, service::start);
			assertFalse(service.isStarted());
		}
	}
}
