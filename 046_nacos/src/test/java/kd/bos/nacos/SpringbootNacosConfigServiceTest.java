/*
 * Publishes the app, common and var contents to a test Nacos server. It clears configServer.types
 * and configUrl so the Nacos config service is chosen, then starts the configuration service. The
 * test checks that values reach the system properties, with the app value over the common one and
 * ${region} filled from var. It then checks that a publish to common reaches a change observer and
 * the system property.
 */
package kd.bos.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.nacos.api.config.ConfigType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.framework.lifecycle.services.ConfigurationService;
import kd.bos.stubs.nacos.NacosTestServer;
import kd.bos.util.ConfigurationUtil;

/**
 * The micro-kernel layer's config centre with configServer.types unset (springbootnacos): the
 * configuration of the app, the cluster's common one and the variables come from Nacos (the
 * stand-in server of stubs/nacos), and a change published there reaches the listeners.
 */
class SpringbootNacosConfigServiceTest {

	static NacosTestServer server;
	static NacosConfigService nacos;

	@BeforeAll
	static void start() throws Exception {
		server = new NacosTestServer();
		nacos = new NacosConfigServiceImpl(server.getServerAddr());
		// All three use the group "test", the cluster name set below, because the group is the
		// cluster name.
		nacos.publishConfig("common", "test", "shared.key=from-common\ncommon.only=common", ConfigType.PROPERTIES);
		nacos.publishConfig("mservice", "test", "shared.key=from-app-${region}", ConfigType.PROPERTIES);
		nacos.publishConfig("var", "test", "region=east", ConfigType.PROPERTIES);
		System.setProperty("clusterName", "test");
		System.setProperty("configAppName", "mservice");
		System.setProperty(SysServiceLayerManager.LAYER_KEY, "microkernel");
		// Cleared so the default springbootnacos is used and only configUrl.nacos names a config
		// centre.
		System.clearProperty("configServer.types");
		System.clearProperty("configUrl");
		System.setProperty(SpringbootNacosConfigService.URL_KEY, server.getServerAddr());
		// Loads the configuration into the system properties, so every property above must be set
		// first.
		new ConfigurationService().start();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void valuesComeFromNacosAndChangesReachListeners() throws Exception {
		// The app value wins over the common one, and ${region} is resolved from var:
		// from-app-${region} with region=east gives from-app-east.
		assertEquals("from-app-east", System.getProperty("shared.key"));
		assertEquals("common", System.getProperty("common.only"));

		BlockingQueue<Object> changes = new LinkedBlockingQueue<>();
		ConfigurationUtil.observeChange("common.only", (key, value) -> changes.add(value));
		// The change arrives asynchronously, so the test waits up to 20 seconds for the observer.
		nacos.publishConfig("common", "test", "shared.key=from-common\ncommon.only=changed", ConfigType.PROPERTIES);
		assertEquals("changed", changes.poll(20, TimeUnit.SECONDS));
		assertEquals("changed", System.getProperty("common.only"));
	}
}
