/*
 * Exercises Feign calls from this JVM's node to GreetService on node A, which runs in a separate
 * JVM. startNodes sets the Feign RPC type and the package that is scanned for Feign clients before
 * this node starts, so GreetClient becomes a bean. It then launches node A and waits until
 * discovery lists it under SERVICE. One test builds a serialized dispatch call by hand and decodes
 * the wrapped result. The other drives the error path through a plain GET endpoint.
 */
package kd.bos.service.bootstrap.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.feign.annotation.EnableTianShuInvoke;
import kd.bos.mservice.rpc.feign.response.FeignResultWrapper;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.thread.ThreadTruck;

/**
 * RPC over Feign between two Spring Boot nodes on this machine, both on ZooKeeper discovery
 * (cluster "boot"): node A, the provider of GreetService (its cosmic layer also starts
 * MServiceDefineService, through cosmic.service), runs in a JVM of its own started with the
 * README's command; node B is this JVM's node, which provides nothing and calls through a Spring
 * Cloud OpenFeign client (043's interceptor and error decoder, the load-balanced feignClient).
 */
class FeignBetweenNodesTest {

	/**
	 * The Feign client name must equal the name node A registers under, because startNodeA polls
	 * discovery for exactly this string.
	 */
	private static final String SERVICE = "boot-kd.bos.service.bootstrap.springboot.GreetService";
	/**
	 * Node A's console output, named in the error when node A never registers.
	 */
	private static final File NODE_A_LOG = new File("target/feign-node-a.log");

	private static Process nodeA;

	/**
	 * The path comes from feign.client.context.path, which the run listener derives as /ierp, so
	 * both methods reach node A under its context path.
	 */
	@EnableTianShuInvoke
	@FeignClient(name = SERVICE, path = "${feign.client.context.path}")
	interface GreetClient {
		// the serialized CommonRpcParam as bytes: Spring's encoder sends other media types as text
		@PostMapping(value = "/kdDispatchServiceFeign", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
		byte[] dispatch(@RequestBody byte[] call);

		/**
		 * A plain GET to node A's fail, so the error decoder has to turn node A's error answer
		 * into an RpcServerException.
		 */
		@GetMapping("/greet/fail")
		String fail(@RequestParam("name") String name);
	}

	@BeforeAll
	static void startNodes(@TempDir Path dir) throws Exception {
		// Set before the node starts, because the run listener reads it while deriving the Feign
		// settings.
		System.setProperty("mservice.rpc.type", "feign");
		// The run listener adds this package to the Feign client scan, which makes GreetClient a
		// bean of this JVM's node.
		System.setProperty("feign.client.scanpackage", GreetClient.class.getPackage().getName());
		System.setProperty("context.listener.classes", SpringbootNodes.Started.class.getName());
		SpringbootNodes.start(dir, "jetty");
		// Node A provides the service and also starts MServiceDefineService, and its fresh web
		// port keeps it clear of this node.
		nodeA = SpringbootNodes.startNodeA(dir, NODE_A_LOG, SERVICE, "--mservice.rpc.type=feign",
				"--webserver.port=" + SpringbootNodes.freePort(), "--cosmic.service=kd.bos.mservice.MServiceDefineService");
	}

	@AfterAll
	static void stopNodeA() throws Exception {
		SpringbootNodes.stop(nodeA);
	}

	@Test
	void aDispatchCallRunsTheServiceOnTheProviderNode() {
		// Interface, method, parameter types and arguments together identify the call, and node A
		// resolves and invokes the call from them.
		CommonRpcParam call = new CommonRpcParam();
		call.setInterfaceName(GreetService.class.getName());
		call.setMethodName("greet");
		call.setParamsType(new Class<?>[] { String.class });
		call.setParams(new Object[] { "B" });
		// Request and answer both use the default binary serializer, so the answer has to be read
		// back with the same codec.
		KServiceSerialization codec = KServiceSerializationFactory.getDefaultBinarySerializer();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		codec.serialize(call, body);
		// The call is sent as raw octet-stream bytes, and the load-balanced client resolves
		// SERVICE through discovery to node A.
		byte[] answer = SpringbootNodes.context.getBean(GreetClient.class).dispatch(body.toByteArray());
		// greet ran with the name B on node A, whose appName is nodea, which gives hello B from
		// nodea.
		FeignResultWrapper result = codec.deserialize(new ByteArrayInputStream(answer), FeignResultWrapper.class);
		assertEquals("hello B from nodea", result.getResult());
	}

	@Test
	void aServiceErrorComesBackAsRpcServerException() {
		// what a restTemplate GET call leaves on the thread for the converter request
		CommonRpcParam call = new CommonRpcParam();
		call.setParams(new Object[] { "name=B" });
		call.getAttachments().put("rpcType", "restTemplate");
		call.getAttachments().put("rpcRequestMethod", "GET");
		// ThreadTruck holds the value on the current thread, so it must be put here, before
		// client.fail runs on this same thread.
		ThreadTruck.put("commonRpcParam", call);
		GreetClient client = SpringbootNodes.context.getBean(GreetClient.class);
		RpcException.RpcServerException e = assertThrows(RpcException.RpcServerException.class, () -> client.fail("B"));
		// The message equals node A's exception text exactly, with nothing added in front of it.
		assertEquals("no greeting for B", e.getMessage());
	}
}
