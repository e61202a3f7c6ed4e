/*
 * Starts one node on Jetty in this JVM and probes it over HTTP and websocket: the web application,
 * the monitor endpoints and the message relay, both at the root and under the /ierp context path.
 */
package kd.bos.service.bootstrap.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpringbootJettyNodeTest {

	@Test
	void nodeComesUpOnJettyWithTheServiceLayerMonitorEyeAndMsgWatch(@TempDir Path dir) throws Exception {
		// start returns the node's web port, and the temp directory serves as the node's web app
		// and resource path.
		int port = SpringbootNodes.start(dir, "jetty");
		String root = "http://127.0.0.1:" + port;
		// web.xml's ServiceInitListener started the service layer: the web application answers
		assertNotEquals(503, SpringbootNodes.status(root + "/ierp/"));
		// the monitor and the console beside the application and under its context path
		assertEquals(202, SpringbootNodes.status(root + "/monitor"));
		assertEquals(202, SpringbootNodes.status(root + "/monitor/eye/getPublicKey?key=admin"));
		assertEquals(202, SpringbootNodes.status(root + "/ierp/monitor"));
		// the msgjet messages of the node reach the websocket, at the root and under the context path
		assertEquals("hello", SpringbootNodes.relay("ws://127.0.0.1:" + port + "/msgwatch/u1", "hello"));
		assertEquals("again", SpringbootNodes.relay("ws://127.0.0.1:" + port + "/ierp/msgwatch/u1", "again"));
	}
}
