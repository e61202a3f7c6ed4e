/*
 * Starts a test Nacos server and an embedded ZooKeeper, configures an app-split node for the apps
 * fi and hr, and defines the services. It then builds a minimal Spring context holding
 * NacosServiceRegistry and registers the node. The checks in Nacos confirm that each pair of
 * interface and app got one instance with the node's metadata, and that services defined later are
 * registered at once with their own app ids.
 */
package kd.bos.mservice.rpc.feign.registry.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.mservice.MServiceDefineService;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.PriceService;
import kd.bos.stubs.nacos.NacosTestServer;

/**
 * The Feign services of this node in Nacos (the stand-in server of stubs/nacos): 034's
 * MServiceDefineService lists them through the "feign" register, and NacosServiceRegistry, the
 * bean "nacosServiceRegistry" of a Spring context, registers them when Spring Cloud registers the
 * node.
 */
class NacosServiceRegistryTest {

	static NacosTestServer server;
	/**
	 * Kept as a field because the test creates the context and stop closes it.
	 */
	static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		server = new NacosTestServer();
		int zkPort;
		// The socket only finds a free port and is closed before ZooKeeper binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			zkPort = socket.getLocalPort();
		}
		System.setProperty("embed.zookeeper.port", String.valueOf(zkPort));
		EmbedZookeeperService.main(new String[0]);
		System.setProperty("configUrl", "127.0.0.1:" + zkPort);
		System.setProperty("clusterName", "t");
		System.setProperty("configAppName", "mservice");
		System.setProperty("appName", "mservice");
		System.setProperty("instanceId", "node46");
		System.setProperty("mservice.rpc.type", "feign");
		// appSplit together with the appIds fi,hr makes one interface into a separate Nacos
		// service per app, which the first check relies on.
		System.setProperty("appSplit", "true");
		System.setProperty("appIds", "fi,hr");
		// The port the instances must carry. It matches the port set on the discovery properties.
		System.setProperty("webserver.port", "8046");
		new MServiceDefineService().start();
	}

	@AfterAll
	static void stop() {
		context.close();
		server.close();
	}

	@Test
	void eachInterfaceAndAppIsOneNacosService() throws Exception {
		NacosDiscoveryProperties properties = new NacosDiscoveryProperties();
		properties.setServerAddr(server.getServerAddr());
		properties.setService("mservice");
		properties.setIp("127.0.0.1");
		properties.setPort(8046);
		context = new AnnotationConfigApplicationContext();
		// A bare context holding only these beans, without Spring Boot's auto-configuration.
		context.registerBean(InetUtils.class, () -> new InetUtils(new InetUtilsProperties()));
		context.registerBean(NacosDiscoveryProperties.class, () -> properties);
		context.registerBean(NacosServiceManager.class);
		context.registerBean("nacosServiceRegistry", NacosServiceRegistry.class, () -> new NacosServiceRegistry(properties));
		context.refresh();
		// Registering the node, as Spring Cloud does at startup, also registers the Feign
		// services.
		context.getBean(NacosServiceRegistry.class).register(new NacosRegistration(List.of(), properties, context));

		NamingService naming = NacosFactory.createNamingService(server.getServerAddr());
		// getRegisterAppName combines the app with the interface, so fi and hr each find exactly
		// one PriceService instance.
		for (String app : new String[] {"fi", "hr"}) {
			List<Instance> found = naming.getAllInstances(
					RegisterAppNameUtils.getRegisterAppName(app, PriceService.class.getName()), properties.getGroup());
			assertEquals(1, found.size());
			Instance instance = found.get(0);
			assertEquals(8046, instance.getPort());
			assertEquals(app, instance.getMetadata().get("appId"));
			assertEquals("http", instance.getMetadata().get("transType"));
			assertEquals("node46", instance.getMetadata().get("serverInstanceId"));
		}

		// a service defined after the node registered goes to Nacos at once
		new FeignServiceRegister().registerService("later", "interface=kd.test.Later\nclass=kd.test.LaterImpl\nappIds=fi");
		List<Instance> later = naming.getAllInstances(RegisterAppNameUtils.getRegisterAppName("fi", "kd.test.Later"),
				properties.getGroup());
		assertEquals(1, later.size());
		// serverAppId carries the app of a service registered after the node.
		assertEquals("fi", later.get(0).getMetadata().get("serverAppId"));
		// and one of no app after it carries no app id of the one before
		new FeignServiceRegister().registerService("plain", "interface=kd.test.Plain\nclass=kd.test.PlainImpl");
		// Looked up by interface name alone, because this service has no app.
		later = naming.getAllInstances(RegisterAppNameUtils.getRegisterInterfaceName("kd.test.Plain"), properties.getGroup());
		assertNull(later.get(0).getMetadata().get("serverAppId"));
		// Shuts down the naming client this test created.
		naming.shutDown();
	}
}
