/*
 * Starts an embedded ZooKeeper, sets the system properties the platform reads and defines the
 * services before the Spring Boot web context serves calls on a fixed free port. The tests post
 * Java-serialized CommonRpcParam bodies over HTTP to the dispatch and converter endpoints, call
 * through the context's Feign client, and probe the handshake endpoint. After each test the node
 * is made healthy again and the thread's commonRpcParam is removed, so tests do not depend on
 * their order.
 */
package kd.bos.mservice.rpc.feign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Client;
import feign.Feign;
import feign.Param;
import feign.RequestLine;
import kd.bos.exception.KDException;
import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.mservice.MServiceDefineService;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.rpc.feign.annotation.EnableTianShuInvoke;
import kd.bos.mservice.rpc.feign.codec.KDErrorDecoder;
import kd.bos.mservice.rpc.feign.interceptor.FeignRequestInterceptor;
import kd.bos.mservice.rpc.feign.registry.zookeeper.DefaultServiceDiscoveryCustomizer;
import kd.bos.mservice.rpc.feign.registry.zookeeper.ServiceDiscoveryImplWrapper;
import kd.bos.mservice.rpc.feign.registry.zookeeper.ZookeeperRegistryClient;
import kd.bos.mservice.rpc.feign.response.FeignResultWrapper;
import kd.bos.service.InvokeService;
import kd.bos.thread.ThreadTruck;

/**
 * The Feign server side in a Spring Boot web context (context path /ierp, as the program's
 * feign.client.context.path), with the services that 034's MServiceDefineService registers
 * through the "feign" register (mservice.rpc.type=feign), discovered on ZooKeeper (in process,
 * root /kd) through Spring Cloud ZooKeeper with 045's registry beans.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, classes = FeignServerTest.App.class, properties = {
		"server.servlet.context-path=/ierp", "spring.application.name=mservice", "spring.cloud.nacos.discovery.enabled=false" })
class FeignServerTest {

	// Chosen once for the class. The server binds it through server.port, and BASE points every
	// raw HTTP call at it.
	private static final int PORT = freePort();
	private static final String BASE = "http://127.0.0.1:" + PORT + "/ierp";
	private static final String KD_SERIALIZATION = "application/xx-kd-serialization";

	// The context's Feign Client. In the Feign test it resolves the service name used as the URL
	// host through the discovered instances.
	@Autowired
	private Client feignClient;

	// The regex filter keeps test classes out of the scan, so this configuration and other tests'
	// classes are not picked up as components.
	@SpringBootConfiguration
	@EnableAutoConfiguration
	@ComponentScan(basePackages = "kd.bos.mservice.rpc.feign", excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*Test.*"))
	static class App {
		/**
		 * What 051's HackBeanDefinitionRegistryPostProcessor does for mservice.discovery.type=zookeeper.
		 */
		@Bean
		static BeanDefinitionRegistryPostProcessor zookeeperRegistry() {
			return new BeanDefinitionRegistryPostProcessor() {
				@Override
				public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
					// Each swap replaces a bean defined by Spring Cloud ZooKeeper with the
					// platform class under the same name, before any bean is created.
					// removeBeanDefinition fails for an unknown name, so all three names must
					// already be defined.
					swap(registry, "curatorFramework", ZookeeperRegistryClient.class);
					swap(registry, "defaultServiceDiscoveryCustomizer", DefaultServiceDiscoveryCustomizer.class);
					swap(registry, "curatorServiceDiscovery", ServiceDiscoveryImplWrapper.class);
				}

				// Nothing is left to do once the definitions are swapped.
				@Override
				public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
				}
			};
		}

		private static void swap(BeanDefinitionRegistry registry, String name, Class<?> type) {
			registry.removeBeanDefinition(name);
			GenericBeanDefinition definition = new GenericBeanDefinition();
			// Only the class name is set, so Spring builds each bean with its no-argument
			// constructor, as ZookeeperRegistryClient has.
			definition.setBeanClassName(type.getName());
			registry.registerBeanDefinition(name, definition);
		}
	}

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) {
		// Gives the web server the same port that BASE already names.
		registry.add("server.port", () -> PORT);
	}

	@BeforeAll
	static void registerServices() throws Exception {
		int zkPort = freePort();
		// The free port reaches EmbedZookeeperService through this property before main starts the
		// server.
		System.setProperty("embed.zookeeper.port", String.valueOf(zkPort));
		EmbedZookeeperService.main(new String[0]);
		System.setProperty("configUrl", "127.0.0.1:" + zkPort);
		// The /kd suffix supplies the root that ZookeeperRegistryClient scopes the discovery
		// client to. It must be set before the bean is created.
		System.setProperty("spring.cloud.zookeeper.connect-string", "127.0.0.1:" + zkPort + "/kd");
		System.setProperty("clusterName", "t");
		System.setProperty("configAppName", "mservice");
		System.setProperty("appName", "mservice");
		System.setProperty("instanceId", "node45");
		// Makes MServiceDefineService register the services through the Feign register, so they
		// can be found under their Feign names.
		System.setProperty("mservice.rpc.type", "feign");
		System.setProperty("feign.client.context.path", "/ierp");
		new MServiceDefineService().start();
	}

	@AfterEach
	void normalNode() {
		// The tests change the health level and pausedServiceByMonitor. Resetting both here keeps
		// the handshake and dispatch tests independent of each other.
		MserviceStatusManger.setNodeHealthLevel(HealthLevel.NORMAL);
		System.clearProperty("pausedServiceByMonitor");
		ThreadTruck.remove("commonRpcParam");
	}

	@Test
	void dispatchCallsTheRegisteredServiceInTheBinaryCodec() throws Exception {
		// Under the binary javaobj codec the reply is a FeignResultWrapper holding the plain
		// String: "A" with 3 gives "A x3".
		CommonRpcParam call = param(PriceService.class.getName(), "price", new Class<?>[] {String.class, int.class}, "A", 3);
		assertEquals("A x3", result(post("/kdDispatchServiceFeign", "javaobj", null, call)));

		// the service's own error comes back as the KDException object
		call.setParams(new Object[] {"A", 0});
		// With a count of 0 the service throws. The reply body is then the error object itself
		// rather than a wrapper, and its message carries the service's text.
		KDException error = (KDException) post("/kdDispatchServiceFeign", "javaobj", null, call);
		assertTrue(error.getMessage().contains("count must be positive: 0"), error.getMessage());
	}

	@Test
	void dispatchDecodesTheJsonArgumentsOfInvokeService() throws Exception {
		ObjectMapper json = new ObjectMapper();
		// Under the json codec each argument of InvokeService.invoke travels as Jackson bytes. The
		// server decodes them into the price method's String and int, so "B" and 2 give "B x2".
		Object[] args = {json.writeValueAsBytes("B"), json.writeValueAsBytes(2)};
		CommonRpcParam call = param(InvokeService.class.getName(), "invoke", new Class<?>[] {String.class, String.class, Object[].class},
				"price", "price", args);
		assertEquals("B x2", result(post("/kdDispatchServiceFeign", "json", null, call)));
	}

	@Test
	void converterCallsTheServiceOfThePathWithTheGetQuery() throws Exception {
		// There is no interface or method here. The converter endpoint takes the service from the
		// originalUri header and its arguments from the query string, passed as the only
		// parameter.
		CommonRpcParam call = param(null, null, null, "code=C&count=4");
		call.getAttachments().put("rpcType", "restTemplate");
		call.getAttachments().put("rpcRequestMethod", "GET");
		// The converter answers with the bare result, not a FeignResultWrapper.
		assertEquals("C x4", post("/kdConverterServiceRequest", "javaobj", "/price/price", call));
	}

	// Feign contract for the converter path. The query names must match the service's parameter
	// names, code and count.
	@EnableTianShuInvoke
	interface PriceClient {
		@RequestLine("GET /price/price?code={code}&count={count}")
		String price(@Param("code") String code, @Param("count") int count);
	}

	@Test
	void aServerErrorComesBackToTheLoadBalancedFeignClientAsRpcServerException() {
		// the service is found on ZooKeeper under the Feign name of its interface
		String service = RegisterAppNameUtils.getRegisterInterfaceName(PriceService.class.getName());
		// The target host is the service's Feign name, so the request reaches the server only
		// through the context client's discovery lookup.
		PriceClient client = Feign.builder().client(feignClient).requestInterceptor(new FeignRequestInterceptor())
				.errorDecoder(new KDErrorDecoder()).target(PriceClient.class, "http://" + service + "/ierp");
		CommonRpcParam call = param(null, null, null, "code=D&count=-1");
		call.getAttachments().put("rpcType", "restTemplate");
		call.getAttachments().put("rpcRequestMethod", "GET");
		// Puts the call on the thread under commonRpcParam for this request. normalNode removes it
		// after the test.
		ThreadTruck.put("commonRpcParam", call);
		// A count of -1 makes the service throw. KDErrorDecoder turns the error reply into a
		// RpcServerException that carries the service's message.
		RpcException.RpcServerException e = assertThrows(RpcException.RpcServerException.class, () -> client.price("D", -1));
		assertTrue(e.getMessage().contains("count must be positive: -1"), e.getMessage());
	}

	@Test
	void handShakeAnswersTheNodeHealth() throws Exception {
		// NORMAL and BUSY are reported as they are, OVERLOAD is reported as REFUSE, and a paused
		// node refuses even at NORMAL health.
		assertEquals("NORMAL", handShake());
		MserviceStatusManger.setNodeHealthLevel(HealthLevel.BUSY);
		assertEquals("BUSY", handShake());
		MserviceStatusManger.setNodeHealthLevel(HealthLevel.OVERLOAD);
		assertEquals("REFUSE", handShake());
		MserviceStatusManger.setNodeHealthLevel(HealthLevel.NORMAL);
		System.setProperty("pausedServiceByMonitor", "true");
		assertEquals("REFUSE", handShake());
	}

	private static String handShake() throws Exception {
		HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/health/handShake"))
				.header("code", "c1").POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
		// The server echoes the code request header, so a caller can match an answer to its
		// handshake.
		assertEquals("c1", response.headers().firstValue("code").orElse(null));
		return response.headers().firstValue("HandShakeStatus").orElse(null);
	}

	private static Object result(Object answer) {
		// Fails and prints the reply when the answer is not a wrapper, for example an error
		// object.
		return assertInstanceOf(FeignResultWrapper.class, answer, String.valueOf(answer)).getResult();
	}

	private static CommonRpcParam param(String interfaceName, String methodName, Class<?>[] types, Object... args) {
		CommonRpcParam param = new CommonRpcParam();
		param.setInterfaceName(interfaceName);
		param.setMethodName(methodName);
		param.setParamsType(types);
		param.setParams(args);
		param.setAttachments(new HashMap<String, Object>());
		return param;
	}

	// Sends the call as a Java-serialized body with the kd serialization content type and a
	// codecType header, then returns the deserialized reply. That reply may be a wrapper, a bare
	// result or an error object.
	private static Object post(String path, String codecType, String originalUri, CommonRpcParam call) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(call);
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", KD_SERIALIZATION)
				.header("codecType", codecType).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
		// Only the converter endpoint uses originalUri, which names the service path.
		if (originalUri != null) {
			request.header("originalUri", originalUri);
		}
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		// A reply in any other content type fails here, before deserialization could fail with a
		// less clear error.
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith(KD_SERIALIZATION), response.toString());
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.body()))) {
			return in.readObject();
		}
	}

	private static int freePort() {
		// Port 0 lets the system pick an unused port. The socket closes on return, leaving the
		// port for the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
