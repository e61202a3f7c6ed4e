/*
 * Starts a second JVM that runs ProviderNode with the same class path, registry address and
 * cluster c1, and waits until ZooKeeper lists providers for both interfaces. It then calls them
 * from this JVM through the dubbo lookup. The debug test sends two concurrent calls from one debug
 * session and checks that each saw only itself running. The child's output goes to the log named
 * in the startup failure message, and the child is killed after all tests.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.URL;

import kd.bos.debug.DebugInfo;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.service.register.ServiceRegister;

/**
 * Both JVMs on the default (cosmic) service layer, whose debug model is kd.bos.script: the
 * provider node runs in a JVM of its own; this JVM looks its services up and calls them,
 * also as a debug session, whose calls run on the session's thread, one after another.
 */
class CosmicLayerBetweenJvmsTest {

	private static final File PROVIDER_LOG = new File("target/cosmic-provider-node.log");
	private static Process provider;

	public interface DebugProbe {
		/** the debug session and thread type of the serving thread, and the calls it then serves at once */
		String where(long holdMillis);
	}

	public static class DebugProbeImpl implements DebugProbe {
		/**
		 * Counts how many calls are inside where at once across threads; it is static so every
		 * instance shares it.
		 */
		private static final AtomicInteger running = new AtomicInteger();

		@Override
		public String where(long holdMillis) {
			// The value after the increment is the number of calls running now; 1 means no other
			// call overlapped this one.
			int now = running.incrementAndGet();
			try {
				Thread.sleep(holdMillis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the serving thread can still see it.
				Thread.currentThread().interrupt();
			} finally {
				running.decrementAndGet();
			}
			return ScriptExecutorFactory.getThreadDebugId() + "|" + ScriptExecutorFactory.getDebugThreadType() + "|" + now;
		}
	}

	/** the provider node: registers the services, and serves until this JVM ends it */
	public static class ProviderNode {
		public static void main(String[] args) throws Exception {
			ServiceRegister.registerService("echo.service", "interface=" + EchoService.class.getName() + "\nclass=" + EchoServiceImpl.class.getName());
			ServiceRegister.registerService("probe.service", "interface=" + DebugProbe.class.getName() + "\nclass=" + DebugProbeImpl.class.getName());
			// Keeps the JVM alive so its exported services stay registered; the parent ends it
			// with destroyForcibly.
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		DubboTestEnv.start();
		// Clears the microkernel layer that DubboTestEnv set, so this JVM runs on the default
		// cosmic layer, as the child does.
		System.clearProperty("sysServiceLayer");
		// The child gets its own free dubbo port, the same config and registry addresses, and
		// --add-opens for java.lang and java.util.
		provider = new ProcessBuilder(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "-DconfigUrl=" + System.getProperty("configUrl"),
				"-Ddubbo.registry.address=" + System.getProperty("dubbo.registry.address"), "-DclusterName=c1", "-DappName=app1",
				"-Ddubbo.protocol.port=" + DubboTestEnv.freePort(), "-Ddubbo.provider.timeout=10000", ProviderNode.class.getName()))
				.redirectErrorStream(true).redirectOutput(PROVIDER_LOG).start();
		ServiceRegister.registerConsumer("echo.consumer", "interface=" + EchoService.class.getName());
		ServiceRegister.registerConsumer("probe.consumer", "interface=" + DebugProbe.class.getName());
		CuratorFramework zk = DubboBeanManager.getDubboClient();
		long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
		for (String iface : new String[] {EchoService.class.getName(), DebugProbe.class.getName()}) {
			// The provider path under registry root /kd and cluster c1, where the child's entries
			// appear.
			String providers = "/kd/kdubbo/c1/" + URL.encode(iface) + "/providers";
			while (zk.checkExists().forPath(providers) == null || zk.getChildren().forPath(providers).isEmpty()) {
				// Fails fast if the child has died or a minute has passed; otherwise it polls
				// every 200 ms.
				assertTrue(provider.isAlive() && System.nanoTime() < deadline, "the provider node did not register, see " + PROVIDER_LOG);
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		if (provider != null) {
			provider.destroyForcibly().waitFor();
		}
	}

	private static <T> T lookup(Class<T> clazz) {
		return ExtensionFactory.getExtensionFacotry(MServiceLookup.class).getExtension("dubbo").lookup(clazz, "app1");
	}

	@Test
	void callsTheProviderNode() {
		DubboTestEnv.caller();
		EchoService echo = lookup(EchoService.class);
		assertEquals("hi|remote|t1", echo.echo("hi"));
		KDException e = assertThrows(KDException.class, () -> echo.fail("boom"));
		assertTrue(e.getMessage().contains("boom"), e.getMessage());
	}

	private static String callAsDebugSession(boolean cmd) {
		DubboTestEnv.caller().setDebugInfo(new DebugInfo("d1", cmd));
		// Holds for 300 ms, so two concurrent calls would overlap unless the session runs them one
		// after another.
		return lookup(DebugProbe.class).where(300);
	}

	@Test
	void aDebugSessionsCallsRunOneAfterAnotherOnItsThread() {
		CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> callAsDebugSession(false));
		CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> callAsDebugSession(false));
		// Both calls report a count of 1: the second only entered where after the first had left
		// it, whereas calls running in parallel would read 2.
		assertEquals("d1|main|1", first.join());
		assertEquals("d1|main|1", second.join());
		// A cmd caller runs on the session's command thread and reports cmd.
		assertEquals("d1|cmd|1", callAsDebugSession(true));
	}
}
