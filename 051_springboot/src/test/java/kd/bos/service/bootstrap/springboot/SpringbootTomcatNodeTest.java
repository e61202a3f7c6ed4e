/*
 * Runs the same checks as the Jetty node test on Tomcat, but probes the message relay only under
 * the /ierp context path.
 */
package kd.bos.service.bootstrap.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpringbootTomcatNodeTest {

	@Test
	void nodeComesUpOnTomcatWithTheServiceLayerMonitorEyeAndMsgWatch(@TempDir Path dir) throws Exception {
		int port = SpringbootNodes.start(dir, "tomcat");
		String root = "http://127.0.0.1:" + port;
		// Any status other than 503 counts as proof that the web application answers.
		assertNotEquals(503, SpringbootNodes.status(root + "/ierp/"));
		assertEquals(202, SpringbootNodes.status(root + "/monitor"));
		assertEquals(202, SpringbootNodes.status(root + "/monitor/eye/getPublicKey?key=admin"));
		assertEquals(202, SpringbootNodes.status(root + "/ierp/monitor"));
		assertEquals("hello", SpringbootNodes.relay("ws://127.0.0.1:" + port + "/ierp/msgwatch/u1", "hello"));
	}
}
