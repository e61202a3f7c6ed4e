/*
 * Registers a storage reporter that collects the governance objects the ES reporter receives. It
 * then closes a span carrying topology and API-call tags and waits for the matching objects.
 * Reporting happens on other threads, so results are polled with Wait.until. A second test checks
 * that an untagged span adds nothing.
 */
package kd.bos.trace.reporter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.Wait;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyServiceData;
import kd.bos.trace.reporter.topology.TopologyTagInject;

/** Topology and API-call statistics built from closed spans reach the ES storage reporter. */
class GovernStatisticsTest {

	/**
	 * Copy-on-write so reporter threads can add while the test thread streams over the list.
	 */
	static final List<GovernPoJo> stored = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void register() {
		// Only the two statistic switches are set, and gov.trace.enable stays unset.
		System.setProperty("gov.topology.enable", "true");
		System.setProperty("gov.apicall.enable", "true");
		StorageReporterRegister.setEsImpl(new StorageReporter() {
			@Override
			public void reporter(GovernPoJo... obj) {
				stored.addAll(List.of(obj));
			}

			@Override
			public void reporter(GovernPoJo obj) {
				stored.add(obj);
			}
		});
	}

	@Test
	void closedSpansGiveTopologyAndApiCallData() throws Exception {
		// tracing itself is off: the statistics ride on the span's govern span
		try (TraceSpan span = Tracer.create("WebRequest", "/api/order")) {
			TopologyTagInject.setWebTag(null, TopologyTagInject.getClient(null), "app1");
			APICallTagInject.setMserviceTag(null, "10.0.0.1", "10.0.0.2", "dubbo", "OrderService", "save", "app1",
					"inst-2");
		}
		assertTrue(Wait.until(() -> stored.stream().anyMatch(p -> p instanceof TopologyServiceData)
				&& stored.stream().anyMatch(p -> p instanceof APICallData), 20_000), "stored: " + stored);
		TopologyServiceData topology = (TopologyServiceData) stored.stream()
				.filter(p -> p instanceof TopologyServiceData).findFirst().get();
		// The stored topology map shows source service User-web and protocol http for the web tag.
		assertEquals("User-web", topology.data2map().get("srcService"));
		assertEquals("http", topology.data2map().get("protocol"));
		APICallData call = (APICallData) stored.stream().filter(p -> p instanceof APICallData).findFirst().get();
		// The signature joins service and method with a colon: OrderService:save.
		assertEquals("OrderService:save", call.getSignature());
		// The second address passed to setMserviceTag is the destination ip, and the last argument
		// is the destination instance.
		assertEquals("10.0.0.2", call.data2map().get("destIp"));
		assertEquals("inst-2", call.getDestInstance());
	}

	@Test
	void spansWithoutStatisticTagsAddNothing() throws Exception {
		int before = stored.size();
		try (TraceSpan span = Tracer.create("WebRequest", "/plain")) {
			// no tags injected
		}
		// Absence cannot be polled for, so a fixed pause gives the reporter time to act before the
		// count is compared.
		Thread.sleep(300);
		assertEquals(before, stored.size());
	}
}
