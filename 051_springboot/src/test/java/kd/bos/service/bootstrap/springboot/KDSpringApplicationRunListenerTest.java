/*
 * Drives KDSpringApplicationRunListener directly with hand-built Spring environments and checks
 * the system properties and static config fields it leaves behind. Each scenario restores the
 * system properties from a snapshot and presets the static rpc and discovery types where needed,
 * then calls prepare.
 */
package kd.bos.service.bootstrap.springboot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import kd.bos.mservice.config.MserviceAssemblyConfig;

/**
 * The run listener's rules: the Spring settings it copies into system properties and the feign,
 * dubbo and assembly settings it derives for zookeeper and nacos discovery.
 */
class KDSpringApplicationRunListenerTest {

	private static void prepare(String... settings) throws Exception {
		// The static flag isInitBootProperties is reset to false, so each prepare runs as if the
		// listener had never run in this JVM.
		Field once = KDSpringApplicationRunListener.class.getDeclaredField("isInitBootProperties");
		once.setAccessible(true);
		once.set(null, false);
		Map<String, Object> map = new HashMap<>();
		// settings come as alternating name and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		StandardEnvironment env = new StandardEnvironment();
		// addFirst gives these settings priority over the system-property and environment sources
		// that StandardEnvironment already holds.
		env.getPropertySources().addFirst(new MapPropertySource("args", map));
		// The listener is built for SpringbootApplicationServer, whose EnableFeignClients
		// basePackages the first scenario reads back.
		new KDSpringApplicationRunListener(new SpringApplication(SpringbootApplicationServer.class), new String[0])
				.environmentPrepared(null, env);
	}

	@Test
	void derivesRpcDiscoveryAndWebSettings() throws Exception {
		// A snapshot of all system properties. It is restored as a fresh clone between scenarios,
		// because the listener writes many properties.
		Properties saved = (Properties) System.getProperties().clone();
		// StandardEnvironment also reads system properties, so this port reaches the listener and
		// comes back as server.port.
		System.setProperty("webserver.port", "18080");

		// feign on zookeeper: the types come from the Spring settings; "ts." names lose the prefix
		prepare("mservice.assembly.type", "springboot", "mservice.rpc.type", "feign", "appName", "my_app",
				"ts.feign.client.scanpackage", "a.b;;c.d", "mservice.registry.zookeeper.url", "127.0.0.1:2181");
		// The listener copies the rpc type from the Spring settings into this static field.
		assertEquals("feign", MserviceAssemblyConfig.MSERVICE_RPC_TYPE);
		// The underscore in my_app becomes a hyphen in the Spring application name.
		assertEquals("my-app", System.getProperty("spring.application.name"));
		assertEquals("18080", System.getProperty("server.port"));
		// No timeouts were given, so these are the listener's defaults in milliseconds: 580000 for
		// read and 5000 for connect.
		assertEquals("580000", System.getProperty("feign.client.config.default.readTimeout"));
		assertEquals("5000", System.getProperty("feign.client.config.default.connectTimeout"));
		assertEquals("/ierp", System.getProperty("feign.client.context.path"));
		assertEquals("127.0.0.1:2181", System.getProperty("spring.cloud.zookeeper.connect-string"));
		assertEquals("false", System.getProperty("spring.cloud.nacos.discovery.enabled"));
		assertNull(System.getProperty("dubbo.registry.address"));
		assertEquals("16384", System.getProperty("server.max-http-header-size"));
		// a.b;;c.d is split on semicolons, the empty entry is dropped, and the rest follow the
		// framework's own Feign package.
		assertArrayEquals(new String[] { "kd.bos.mservice.rpc.feign", "a.b", "c.d" },
				SpringbootApplicationServer.class.getAnnotation(EnableFeignClients.class).basePackages());

		// dubbo: eureka becomes zookeeper, the registry falls back to dubbo.registry.address, the group is the cluster
		System.setProperties((Properties) saved.clone());
		// The types are set through the static fields here, because this scenario's settings name
		// no rpc type.
		MserviceAssemblyConfig.MSERVICE_RPC_TYPE = "dubbo";
		MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE = "eureka";
		prepare("mservice.assembly.type", "springboot", "clusterName", "c1", "dubbo.registry.address", "zk1:2181",
				"mservice.registry.register", "false");
		assertEquals("zookeeper", MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE);
		assertEquals("zk1:2181", System.getProperty("dubbo.registry.address"));
		// With the rpc type dubbo, Spring Cloud's own ZooKeeper discovery is switched off.
		assertEquals("false", System.getProperty("spring.cloud.zookeeper.enabled"));
		assertEquals("c1", System.getProperty("dubbo.registry.group"));
		// No timeout was given, so the config-center timeout takes the default of 30000.
		assertEquals("30000", System.getProperty("dubbo.config-center.timeout"));
		assertEquals("false", System.getProperty("dubbo.registry.register"));
		// The restored snapshot predates webserver.port, and no setting names a port, so
		// server.port stays unset.
		assertNull(System.getProperty("server.port"));

		// assembly on nacos: a configured Dubbo registry stays, Spring Cloud gets the Nacos address and credentials
		System.setProperties((Properties) saved.clone());
		MserviceAssemblyConfig.MSERVICE_RPC_TYPE = "assembly";
		MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE = "nacos";
		prepare("mservice.assembly.type", "springboot", "clusterName", "c1", "nacos.server.addr", "nacos1:8848", "nacos.registry.username", "u",
				"dubbo.registry.protocol", "zookeeper", "dubbo.registry.address", "zk1:2181");
		assertEquals("zookeeper", System.getProperty("dubbo.registry.protocol"));
		assertEquals("zk1:2181", System.getProperty("dubbo.registry.address"));
		assertEquals("nacos1:8848", System.getProperty("spring.cloud.nacos.discovery.server-addr"));
		// Nacos discovery is enabled and ZooKeeper discovery is disabled in the same pass.
		assertEquals("true", System.getProperty("spring.cloud.nacos.discovery.enabled"));
		assertEquals("false", System.getProperty("spring.cloud.zookeeper.enabled"));
		// nacos.registry.username is copied to the Spring Cloud Nacos username.
		assertEquals("u", System.getProperty("spring.cloud.nacos.username"));

		// feign on nacos, the address from the registry setting
		System.setProperties((Properties) saved.clone());
		// The discovery type is not reset, so it carries over from the nacos scenario; only the
		// system properties were restored.
		MserviceAssemblyConfig.MSERVICE_RPC_TYPE = "feign";
		prepare("mservice.assembly.type", "springboot", "mservice.registry.nacos.url", "nacos2:8848");
		assertEquals("nacos2:8848", System.getProperty("spring.cloud.nacos.discovery.server-addr"));
		// Under Nacos with Feign, the load balancer cache is turned off.
		assertEquals("false", System.getProperty("spring.cloud.loadbalancer.cache.enabled"));
		// With the rpc type feign, no Dubbo registry protocol is set.
		assertNull(System.getProperty("dubbo.registry.protocol"));
		// The snapshot itself is restored here rather than a clone, because no later step needs
		// it.
		System.setProperties(saved);
	}
}
