/*
 * Brings up two nodes on the assembly RPC type and checks that node B reaches node A's
 * GreetService through the assembly lookup. startNodes sets system properties before
 * SpringbootNodes.start builds this JVM's node, so the node reads them while it starts. It then
 * launches node A in a child JVM with matching settings and waits until node A registers. Both
 * tests share the two nodes, and stopNodeA ends the child process once all tests have run.
 */
package kd.bos.service.bootstrap.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.spi.rpc.MServiceLookup;

/**
 * mservice.rpc.type=assembly (dubbo inside, feign outside) between two Spring Boot nodes whose
 * cosmic layers also start MServiceStartService (the assembly starter: Dubbo's, then Feign's) and
 * MServiceDefineService: node A provides GreetService over rpc (Dubbo) and http (Feign) in a JVM of
 * its own; node B, this JVM's node, registers consumers only and calls node A through the
 * assembly lookup.
 */
class AssemblyBetweenNodesTest {

	/**
	 * Comma-separated class names handed to both nodes as cosmic.service, so each node's cosmic
	 * layer starts the same two services.
	 */
	private static final String SERVICES = "kd.bos.mservice.service.MServiceStartService,kd.bos.mservice.MServiceDefineService";
	/**
	 * Node A's console output goes to this file, and startNodeA names it in its error when node A
	 * never registers.
	 */
	private static final File NODE_A_LOG = new File("target/assembly-node-a.log");

	/**
	 * Shared by all tests: the child JVM running node A, and node A's web port, which the http
	 * lookup URL is built from.
	 */
	private static Process nodeA;
	private static int nodeAPort;

	@BeforeAll
	static void startNodes(@TempDir Path dir) throws Exception {
		// Set before SpringbootNodes.start because the node reads them while starting; nothing in
		// this class clears them afterwards.
		System.setProperty("mservice.rpc.type", "assembly");
		System.setProperty("cosmic.service", SERVICES);
		System.setProperty("dubbo.service.configAppName", "web"); // consumers only
		// two Dubbo nodes on one machine: ports of their own
		System.setProperty("dubbo.protocol.port", String.valueOf(SpringbootNodes.freePort()));
		System.setProperty("dubbo.application.qos.port", String.valueOf(SpringbootNodes.freePort()));
		// Makes Started receive this node's application context, which startNodeA needs for its
		// DiscoveryClient.
		System.setProperty("context.listener.classes", SpringbootNodes.Started.class.getName());
		SpringbootNodes.start(dir, "jetty");
		// Node A gets a fresh web port and its own Dubbo protocol and QoS ports, so none of them
		// collides with this JVM's node.
		nodeAPort = SpringbootNodes.freePort();
		nodeA = SpringbootNodes.startNodeA(dir, NODE_A_LOG, "boot-" + GreetService.class.getName(), "--mservice.rpc.type=assembly",
				"--webserver.port=" + nodeAPort, "--cosmic.service=" + SERVICES, "--dubbo.protocol.port=" + SpringbootNodes.freePort(),
				"--dubbo.application.qos.port=" + SpringbootNodes.freePort());
	}

	@AfterAll
	static void stopNodeA() throws Exception {
		SpringbootNodes.stop(nodeA);
	}

	/**
	 * Fetches the extension registered under the name assembly on every call.
	 */
	private static MServiceLookup assembly() {
		return ExtensionFactory.getExtensionFacotry(MServiceLookup.class).getExtension("assembly");
	}

	@Test
	void anRpcServiceIsCalledOverDubboAndAnHttpServiceOverFeign() {
		RequestContext.create(); // a Dubbo call needs the caller's request context
		// The answer carries node A's appName, so a match proves that the call ran on node A and
		// not locally.
		assertEquals("hello B from nodea", assembly().lookup(GreetService.class, "bos").greet("B"));
		// lookupHttp goes straight to node A's address under the /ierp context path instead of
		// resolving the node by name.
		assertEquals("hello B from nodea",
				assembly().lookupHttp(GreetService.class, "http://127.0.0.1:" + nodeAPort + "/ierp", null).greet("B"));
	}

	@Test
	void feignLookupsFindTheNodesByNameAndGiveErrorsAsRpcExceptions() {
		// Switches the inside route to Feign for this test only, and the finally block clears it
		// so the other test keeps its default route.
		System.setProperty("assemble.rpc.inside", "feign");
		try {
			GreetService greet = assembly().lookup(GreetService.class, "bos");
			assertEquals("hello B from nodea", greet.greet("B"));
			// The IllegalStateException thrown by node A's fail comes back as an
			// RpcServerException that keeps its message.
			RpcException.RpcServerException e = assertThrows(RpcException.RpcServerException.class, () -> greet.fail("B"));
			assertTrue(e.getMessage().contains("no greeting for B"), e.getMessage());
			// No node provides Runnable, so calling through that lookup fails as service
			// unavailable.
			assertThrows(RpcException.RpcServiceUnavailableException.class, () -> assembly().lookup(Runnable.class, "bos").run());
		} finally {
			System.clearProperty("assemble.rpc.inside");
		}
	}
}
