/*
 * Starts one node, instance i1 on a light deployment with the registry monitor and re-export
 * enabled, through the mservice starter, then registers EchoService and marks i1 alive in Redis.
 * One test plants a provider entry for an unknown instance and waits up to 30 s (300 polls of 100
 * ms) for the health manager to delete it. The other test deletes this node's living node, waits
 * for it to return with a new provider entry, and calls the service once the old exporters are
 * gone.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.URL;

import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.mservice.service.MServiceStartService;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.redis.JedisClient;
import kd.bos.service.register.ServiceRegister;

/**
 * MServiceStartService starts the dubbo MServiceStarter. The health manager, once elected,
 * removes the provider entries of instances that are no longer alive in Redis (the light node's
 * fake Redis); the register monitor exports the providers again when the node's living node in
 * ZooKeeper is lost, and they stay callable once Dubbo has dropped the old exporters (10 s later).
 */
class DubboServiceStarterTest {

	/**
	 * Holds the living entries of the nodes; losing this node's own child is what the register
	 * monitor reacts to.
	 */
	private static final String LIVING = "/kd/kdubbo/c1/livingNodes";
	private static final String PROVIDERS = "/kd/kdubbo/c1/" + EchoService.class.getName() + "/providers";
	private static CuratorFramework zk;

	@BeforeAll
	static void start() throws Exception {
		DubboTestEnv.start();
		System.setProperty("lightweightdeploy", "true");
		System.setProperty("instanceId", "i1");
		System.setProperty("dubbo.registry.monitor.enable", "true");
		System.setProperty("dubbo.provider.reexport.enable", "true");
		new MServiceStartService().start();
		ServiceRegister.registerService("echo.service",
				"interface=" + EchoService.class.getName() + "\nclass=" + EchoServiceImpl.class.getName());
		ServiceRegister.registerConsumer("echo.consumer", "interface=" + EchoService.class.getName());
		zk = DubboBeanManager.getDubboClient();
		// this node (i1) is alive in the light node's Redis, so the health manager keeps its providers
		try (JedisClient redis = LivingKeeperUtils.createLivingMonitorJedisClient()) {
			// The cluster hash maps a host to the instance's key, and that key is set, so i1
			// counts as alive.
			redis.hset(LivingKeeperUtils.clusterKey, "host1", LivingKeeperUtils.PRE + "i1");
			redis.set(LivingKeeperUtils.PRE + "i1", "1");
		}
	}

	private static void waitFor(Check check) throws Exception {
		// Gives up silently after about 30 s; the asserts that follow each wait report the
		// failure.
		for (int i = 0; i < 300 && !check.done(); i++) {
			Thread.sleep(100);
		}
	}

	interface Check {
		boolean done() throws Exception;
	}

	@Test
	void healthManagerRemovesProvidersOfGoneInstances() throws Exception {
		List<String> own = zk.getChildren().forPath(PROVIDERS);
		// The only provider so far is this node's own, tagged with instance i1.
		assertEquals("i1", URL.valueOf(URL.decode(own.get(0))).getParameter("default.instance.id"));
		// Built as an encoded provider URL so that it parses like a real entry, with an instance
		// id that no Redis key marks alive.
		String stale = PROVIDERS + "/" + URL.encode("dubbo://10.1.1.1:20880/" + EchoService.class.getName() + "?default.instance.id=gone");
		zk.create().forPath(stale);

		// an entry found stale in two rounds (5 s apart) is deleted
		waitFor(() -> zk.checkExists().forPath(stale) == null);
		assertNull(zk.checkExists().forPath(stale));
		assertEquals("i1", URL.valueOf(URL.decode(zk.getChildren().forPath(PROVIDERS).get(0))).getParameter("default.instance.id"));
	}

	@Test
	void registerMonitorExportsAgainWhenTheLivingNodeIsLost() throws Exception {
		List<String> living = zk.getChildren().forPath(LIVING);
		assertEquals(1, living.size());
		String before = zk.getChildren().forPath(PROVIDERS).get(0);

		zk.delete().forPath(LIVING + "/" + living.get(0));
		waitFor(() -> {
			List<String> now = zk.getChildren().forPath(PROVIDERS);
			// Done when the living node is back, exactly one provider remains and that provider
			// differs from the old one, which means the export is new.
			return zk.checkExists().forPath(LIVING + "/" + living.get(0)) != null && now.size() == 1 && !now.contains(before);
		});
		assertNotNull(zk.checkExists().forPath(LIVING + "/" + living.get(0)));
		List<String> after = zk.getChildren().forPath(PROVIDERS);
		assertEquals(1, after.size());
		assertNotEquals(before, after.get(0));

		// past the old exporters' removal (dubbo.service.shutdown.wait, 10 s after they were unexported)
		Thread.sleep(11_000);
		// Runs after the 10 s removal, so the call also shows that ReExportListener put the newest
		// exporter back.
		DubboTestEnv.caller();
		EchoService echo = ExtensionFactory.getExtensionFacotry(MServiceLookup.class).getExtension("dubbo")
				.lookup(EchoService.class, "app1");
		assertEquals("hi|remote|t1", echo.echo("hi"));
	}
}
