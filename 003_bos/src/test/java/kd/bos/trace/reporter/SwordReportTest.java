/*
 * With tracing on and the default reporter type, closed spans go through SwordReport. It turns
 * them into SwordSpan objects for the registered ES storage reporter. Spans shorter than
 * gov.report.filter.time are dropped. So one span is held open for 300 ms, a second is closed at
 * once, and the stored result is awaited.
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
import kd.bos.trace.reporter.sword.SwordReport;
import kd.bos.trace.reporter.sword.SwordSpan;

/** The default reporter (sword) hands closed spans to the ES storage reporter of the registry. */
class SwordReportTest {

	static final List<GovernPoJo> stored = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void register() {
		System.setProperty("gov.trace.enable", "true");
		System.setProperty("gov.report.filter.time", "200000"); // 200 ms, so that a slow machine still closes the quick span in time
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
	void closedSpanIsStoredAsSwordSpan() throws Exception {
		// No reporter type is set, so the factory's reporter must be SwordReport.
		assertTrue(InnerSpanReporterFactory.getSpanReporter() instanceof SwordReport);
		String traceId;
		try (TraceSpan span = Tracer.create("RpcRequest", "sword-job", true)) {
			// Captured so the stored span can be matched to this trace.
			traceId = span.getInnerSpan().traceIdString();
			Thread.sleep(300); // spans under gov.report.filter.time are dropped
		}
		try (TraceSpan quick = Tracer.create("RpcRequest", "too-quick", true)) {
			// closed at once: filtered out
		}
		// Polled up to 20 seconds because storing happens on another thread.
		assertTrue(Wait.until(() -> stored.stream().anyMatch(p -> p instanceof SwordSpan), 20_000), "nothing stored");
		SwordSpan span = (SwordSpan) stored.stream().filter(p -> p instanceof SwordSpan).findFirst().get();
		assertEquals("sword-job", span.getName());
		assertEquals(traceId, span.getTraceId());
		// The 300 ms sleep is 300_000 microseconds, so the duration must reach at least that.
		assertTrue(span.getDuration() >= 300_000, "duration in micros: " + span.getDuration());
		assertEquals("rpcrequest", span.data2map().get("serviceName")); // zipkin endpoints lower-case it
		// Only the long span passes the filter, so too-quick must never appear.
		assertTrue(stored.stream().noneMatch(p -> p instanceof SwordSpan && "too-quick".equals(((SwordSpan) p).getName())));
	}
}
