/*
 * Starts a ZooKeeper server in this JVM and seeds nodes for cluster test and app mservice. It then
 * starts the micro-kernel ConfigurationService with the zookeeper config service pointed at that
 * server. The tests read values through the global configuration and System properties, then
 * change nodes and wait for the changes to arrive. put creates or overwrites a node, and await
 * polls a condition every 50 ms for up to 20 s. Tests that switch clusterName or the
 * config-service URL restore it in a finally block, because all tests share the JVM's properties.
 */
package kd.bos.config.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.zk.ZookeeperConfigService;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.framework.lifecycle.services.ConfigurationService;
import kd.bos.util.ConfigurationUtil;
import kd.bos.zk.ZKFactory;

/**
 * Micro-kernel layer with the zookeeper config service; ZooKeeper runs in this JVM.
 */
class MicroKernelConfigurationFactoryTest {

	@TempDir
	static Path dir;
	static ServerCnxnFactory server;
	/**
	 * host:port of the server, with the port it actually bound.
	 */
	static String url;

	@BeforeAll
	static void startZookeeper() throws Exception {
		// Port 0 lets the system pick a free port; 60 caps client connections.
		server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		// Snapshots and logs both go to the temp dir, with a 2000 ms tick.
		server.startup(new ZooKeeperServer(dir.toFile(), dir.toFile(), 2000));
		url = "127.0.0.1:" + server.getLocalPort();
		System.setProperty("clusterName", "test");
		System.setProperty("configAppName", "mservice");
		System.setProperty(SysServiceLayerManager.LAYER_KEY, "microkernel");
		System.setProperty("configServer.types", "zookeeper");
		System.setProperty(ZookeeperConfigService.URL_KEY, url);
		// Nodes are /cluster/configs/name/key, where name is an app, common or var. shared.key is
		// in both common and mservice, and region and zone are variables used by mservice's
		// templates.
		put("/test/configs/common/shared.key", "from-common");
		put("/test/configs/common/common.only", "common");
		put("/test/configs/mservice/shared.key", "from-app-${region}");
		put("/test/configs/var/region", "east");
		put("/test/configs/mservice/zone.key", "in-${zone}");
		put("/test/configs/var/zone", "a");
		System.setProperty("only.sys", "sys");
		// Started only after the nodes exist.
		new ConfigurationService().start();
	}

	@AfterAll
	static void stopZookeeper() {
		server.shutdown();
	}

	static void put(String path, String value) throws Exception {
		CuratorFramework client = ZKFactory.getZKClient(url);
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		// Curator's checkExists returns null for a missing node.
		if (client.checkExists().forPath(path) == null) {
			client.create().creatingParentsIfNeeded().forPath(path, data);
		} else {
			client.setData().forPath(path, data);
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// The deadline is checked before each 50 ms sleep; a condition that is already true
		// returns at once.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}

	@Test
	void valuesComeFromEverySourceAndChangesReachListeners() throws Exception {
		Configuration global = ConfigurationFactory.getGlobalConfiguration();
		assertEquals("sys", global.getProperty("only.sys"));
		// Environment variables are read under their own names.
		assertEquals(System.getenv("PATH"), global.getProperty("PATH"));
		// system properties fall back to the configuration: application.properties, then the config center
		assertEquals("yes", System.getProperty("from.app.properties"));
		// The app's value comes before common's, and ${region} resolves to east from the var node.
		assertEquals("from-app-east", System.getProperty("shared.key"));
		assertEquals("common", System.getProperty("common.only"));

		BlockingQueue<Object> changes = new LinkedBlockingQueue<>();
		// The listener is registered before the change. poll returns null after 20 s, which fails
		// the equality.
		ConfigurationUtil.observeChange("common.only", (key, value) -> changes.add(value));
		put("/test/configs/common/common.only", "changed");
		assertEquals("changed", changes.poll(20, TimeUnit.SECONDS));
		// The change is also written to System properties.
		assertEquals("changed", System.getProperty("common.only"));
	}

	@Test
	void variableChangeRewritesTheKeysThatUseIt() throws Exception {
		// in-${zone} with zone = a.
		assertEquals("in-a", ConfigurationFactory.getGlobalConfiguration().getProperty("zone.key"));
		put("/test/configs/var/zone", "b");
		// Polled, because the rewrite arrives through a ZooKeeper watch.
		await(() -> "in-b".equals(System.getProperty("zone.key")));
		// the value written above must not hide the template from the next change
		put("/test/configs/var/zone", "c");
		await(() -> "in-c".equals(System.getProperty("zone.key")));
	}

	@Test
	void emptyConfigServerSettingLeavesSystemConfiguration() {
		// An empty config-service URL with no configUrl: the factory keeps its system
		// configuration and takes configUrl from default.zk.url.
		System.setProperty(ZookeeperConfigService.URL_KEY, "");
		System.clearProperty("configUrl");
		System.setProperty("default.zk.url", "zkhost:2181");
		try {
			Configuration conf = new MicroKernelConfigurationFactory()._getGlobalConfiguration();
			assertInstanceOf(MicroKernelConfiguration.class, conf);
			assertEquals("zkhost:2181", System.getProperty("configUrl"));
		} finally {
			// Puts the URL back for the tests that follow.
			System.setProperty(ZookeeperConfigService.URL_KEY, url);
		}
	}

	@Test
	void configUrlHandsOverToTheZookeeperFactory() throws Exception {
		// another cluster, so that only the new factory watches it
		put("/other/configs/common/zk.key", "v1");
		put("/other/configs/common/zk.var.key", "at-${site}");
		put("/other/configs/var/site", "s1");
		// With configUrl set, the configuration returned reads the /other nodes.
		System.setProperty("configUrl", url);
		System.setProperty("clusterName", "other");
		Configuration conf;
		try {
			conf = new MicroKernelConfigurationFactory()._getGlobalConfiguration();
		} finally {
			// clusterName goes back to test right after construction, yet the reads below still
			// find /other, so the cluster is fixed at construction.
			System.setProperty("clusterName", "test");
		}
		assertEquals("v1", conf.getProperty("zk.key"));

		BlockingQueue<Object> changes = new LinkedBlockingQueue<>();
		ConfigurationUtil.observeChange("zk.key", (key, value) -> changes.add(value));
		put("/other/configs/common/zk.key", "v2");
		// The change reaches listeners registered through ConfigurationUtil.
		assertEquals("v2", changes.poll(20, TimeUnit.SECONDS));

		// variables come from app var, as in the micro-kernel mode
		assertEquals("at-s1", conf.getProperty("zk.var.key"));
		put("/other/configs/var/site", "s2");
		await(() -> "at-s2".equals(System.getProperty("zk.var.key")));
	}

	@Test
	void aValueWrittenOnChangeDoesNotHideTheConfigCenterAfterReinit() throws Exception {
		// a cluster of its own, so that only the new factory writes its values to the system properties
		put("/third/configs/common/re.key", "v1");
		System.setProperty("configUrl", url);
		System.setProperty("clusterName", "third");
		try {
			ConfigurationFactoryNew factory = new ConfigurationFactoryNew();
			put("/third/configs/common/re.key", "v2");
			// v2 is written into System properties on change, where it would come before the
			// config center.
			await(() -> "v2".equals(System.getProperty("re.key")));
			// _reinit rebuilds from the properties saved at construction, so the v2 in System does
			// not hide v3.
			factory._reinit();
			put("/third/configs/common/re.key", "v3");
			await(() -> "v3".equals(factory._getGlobalConfiguration().getProperty("re.key")));
		} finally {
			System.setProperty("clusterName", "test");
		}
	}

	@Test
	void aValueWrittenOnChangeDoesNotHideTheConfigServiceAfterReinit() throws Exception {
		put("/fourth/configs/common/mk.re.key", "v1");
		// configUrl is cleared, so the values come through the config service.
		System.clearProperty("configUrl");
		System.setProperty("clusterName", "fourth");
		try {
			MicroKernelConfigurationFactory factory = new MicroKernelConfigurationFactory();
			put("/fourth/configs/common/mk.re.key", "v2");
			// The changed value is written into System properties here as well.
			await(() -> "v2".equals(System.getProperty("mk.re.key")));
			factory._reinit();
			put("/fourth/configs/common/mk.re.key", "v3");
			// After _reinit, v3 must win over the v2 that was written into System properties.
			await(() -> "v3".equals(factory._getGlobalConfiguration().getProperty("mk.re.key")));
		} finally {
			System.setProperty("clusterName", "test");
		}
	}
}
