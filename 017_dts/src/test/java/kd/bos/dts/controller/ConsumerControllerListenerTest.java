/*
 * Two ConsumerControllerListener instances, for apps appa and appb, each start their own app's
 * queue on notifyMaster. notifyLostMaster on one of them stops only that app's queue. Queue names
 * are registered per app through DtsMQueueDefManager before the listeners exist. Their state is
 * read from QueueManager's lazy consumers under dts.
 */
package kd.bos.dts.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dts.DtsTestEnv;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.mq.support.QueueManager;

/**
 * With business-run queues (split queues, app split) each app's master listener starts and stops
 * the queues of its own app, whatever the other apps' listeners did.
 */
class ConsumerControllerListenerTest {

	@Test
	void eachAppListenerStartsAndStopsItsOwnQueues() throws Exception {
		DtsTestEnv.servers();
		// placeholders of the lazy consumers, which record start and stop
		System.setProperty("mq.consumer.register", "false");
		System.setProperty("appSplit", "true");
		System.setProperty("dts.biz.run.enable", "true");
		DtsTestEnv.context();
		DtsMQueueDefManager.addQueueNamesForAccountEnable("appa", Collections.singleton("q.sync-appa"));
		DtsMQueueDefManager.addQueueNamesForAccountEnable("appb", Collections.singleton("q.sync-appb"));
		ConsumerControllerListener a = new ConsumerControllerListener("appa");
		ConsumerControllerListener b = new ConsumerControllerListener("appb");
		a.notifyMaster();
		b.notifyMaster();
		assertTrue(QueueManager.getLazyInitConsumer("dts", "q.sync-appa").isStarted());
		assertTrue(QueueManager.getLazyInitConsumer("dts", "q.sync-appb").isStarted());
		// Only appb loses master; appa's queue must stay started.
		b.notifyLostMaster();
		assertFalse(QueueManager.getLazyInitConsumer("dts", "q.sync-appb").isStarted());
		assertTrue(QueueManager.getLazyInitConsumer("dts", "q.sync-appa").isStarted());
	}
}
