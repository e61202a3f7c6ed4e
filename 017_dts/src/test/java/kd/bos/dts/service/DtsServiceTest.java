/*
 * Starts DtsInitService and DtsService on live test servers and checks that this node wins the
 * ZooKeeper election. It also checks that the dts queues are defined with the expected consumer
 * classes. Election completes asynchronously, so master checks go through await, which polls
 * rather than asserting at once. The second test starts an elector named "dts-" plus an app id
 * directly and expects DtsService.getMasterByAppId to read that same elector.
 */
package kd.bos.dts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dts.DtsTestEnv;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.instance.Instance;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

/**
 * The two lifecycle services elect this node master on ZooKeeper and register the dts queues
 * with their consumers on the fakemq; masters of other apps are read from their own electors.
 */
class DtsServiceTest {

	@BeforeAll
	static void start() throws Exception {
		DtsTestEnv.servers();
		// Set once before any test, so both services already see the value when they start.
		System.setProperty("dts.queue.split.enable", "false");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Deadline of 30 s from now on nanoTime, which is monotonic and so not upset by wall-clock
		// changes.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (!condition.getAsBoolean() && System.nanoTime() < end) {
			Thread.sleep(100);
		}
		// Asserts once more after the loop, so a timed-out wait fails with the condition's final
		// value instead of returning silently.
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void servicesElectTheMasterAndRegisterTheQueueConsumers() throws Exception {
		DtsInitService init = new DtsInitService();
		init.start();
		DtsService service = new DtsService();
		service.start();
		assertTrue(init.isStarted() && service.isStarted());

		// Both the plain master and the master for DTS_RUNNING_APPID are expected to be this
		// instance.
		await(DtsService::isMaster);
		assertEquals(Instance.getInstanceId(), DtsService.getMaster());
		assertEquals(Instance.getInstanceId(), DtsService.getMasterByAppId(DtsService.DTS_RUNNING_APPID));

		Set<String> consumers = new HashSet<>();
		for (QueueDef def : QueueManager.getAllQueueDefs().values()) {
			// Only the first consumer of each queue is recorded, as "queue=class". containsAll
			// lets other queues exist, and the collected set is printed if the check fails.
			consumers.add(def.getName() + "=" + def.getConsumers().get(0).getClassName());
		}
		assertTrue(consumers.containsAll(Arrays.asList(
				"kd.bos.service.dts.sync_data_queue=kd.bos.dts.SyncDataConsumer",
				"kd.bos.service.dts.init_config_queue=kd.bos.dts.init.DtsConfigureConsumer",
				"kd.bos.service.dts.sync_data_retry_queue=kd.bos.dts.retry.RetryConsumer",
				"kd.bos.service.dts.async_initialize_import_queue=kd.bos.dts.init.async.AsyncInitializeImportConsumer")),
				consumers.toString());
		// Started consumers are keyed by a string ending in the queue name, so the import queue's
		// consumer is matched by suffix.
		Map<String, Object> started = QueueManager.getConsumers();
		assertTrue(started.keySet().stream().anyMatch(k -> k.endsWith("kd.bos.service.dts.async_initialize_import_queue")),
				started.keySet().toString());
	}

	@Test
	void anAppsMasterIsReadFromItsOwnElector() throws Exception {
		Elector app = ElectFactory.getElector("dts-dtsother");
		app.start();
		await(app::isMaster);
		assertEquals(Instance.getInstanceId(), DtsService.getMasterByAppId("dtsother"));
		// An elector that was never started reports a master whose instance id is null.
		assertNull(ElectFactory.getElector("dts-nobody").getMaster().getInstanceId());
	}
}
