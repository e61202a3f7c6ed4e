/*
 * Exercises the MetricSystem registry: counters, meters, timers, histograms and gauges are fetched
 * by name, updated and read back. It also checks that the JVM metric sets are registered. A second
 * test shows that one name holds one metric, so a second gauge or a different kind under a taken
 * name fails.
 */
package kd.bos.metric;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MetricSystemTest {

	@Test
	void metricsRecordAndJvmSetsAreRegistered() {
		Counter counter = MetricSystem.counter("job8.counter");
		counter.inc(3);
		counter.dec();
		// inc(3) then dec() leaves 3 - 1 = 2.
		assertEquals(2, counter.getCount());
		// Asking again under the same name returns the same instance, not a new counter.
		assertSame(counter, MetricSystem.counter("job8.counter"));

		Meter meter = MetricSystem.meter("job8.meter");
		meter.mark(5);
		assertEquals(5, meter.getCount());

		Timer timer = MetricSystem.timer("job8.timer");
		assertEquals("done", timer.time(() -> "done"));
		timer.update(40, TimeUnit.MILLISECONDS);
		// One timing from time() plus one update() gives a count of 2.
		assertEquals(2, timer.getCount());
		// The snapshot holds nanoseconds, so the 40 ms maximum reads back as 40 after dividing by
		// 1_000_000.
		assertEquals(40, timer.getSnapshot().getMax() / 1_000_000);

		Histogram histogram = MetricSystem.histogram("job8.histogram");
		histogram.update(10);
		histogram.update(30);
		assertEquals(30, histogram.getSnapshot().getMax());
		// The mean of 10 and 30 is 20.
		assertEquals(20.0, histogram.getSnapshot().getMean(), 0.001);

		// The outer lambda supplies the gauge, and the inner lambda is the gauge that reports 42.
		MetricSystem.gauge("job8.gauge", () -> () -> 42);
		assertEquals(42, MetricSystem.getMetricRegistry().getGauges().get("job8.gauge").getValue());
		assertTrue(MetricSystem.getMetricRegistry().getGauges().containsKey("kd.metrics.jvm.memory.heap.used"));
		assertTrue(MetricSystem.getMetricRegistry().getNames().stream().anyMatch(n -> n.startsWith("kd.metrics.jvm.system")));
	}

	@Test
	void aNameHoldsOneMetric() {
		MetricSystem.gauge("job8.taken", () -> () -> 1);
		assertThrows(IllegalArgumentException.class, () -> MetricSystem.gauge("job8.taken", () -> () -> 2));
		MetricSystem.counter("job8.kind");
		// The name already holds a Counter, so asking for a Meter under it fails with a cast error
		// instead of creating a new metric.
		assertThrows(ClassCastException.class, () -> MetricSystem.meter("job8.kind"));
		assertTrue(MetricSystem.remove("job8.taken"));
		// remove reports whether a metric was registered under the name.
		assertFalse(MetricSystem.remove("job8.never"));
	}
}
