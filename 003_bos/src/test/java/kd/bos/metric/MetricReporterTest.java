/*
 * Checks that one counter reaches both reporters named in metrics.reporter.types: its value is
 * read at once from the platform MBean server, and the capture extension is polled until a JSON
 * report naming the counter arrives.
 */
package kd.bos.metric;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.metric.reporter.Report;
import kd.bos.trace.Wait;

/** metrics.reporter.types picks the reporters: jmx, and here the extension "capture". */
class MetricReporterTest {

	/** Registered in META-INF/kd/extensions/kd.bos.metric.reporter.Report. */
	public static class CaptureReport implements Report {
		/**
		 * CopyOnWriteArrayList lets the test stream over the list while report keeps adding to it.
		 */
		static final List<String> reports = new CopyOnWriteArrayList<>();

		@Override
		public void report(String metricJson) {
			reports.add(metricJson);
		}
	}

	@BeforeAll
	static void configure() {
		System.setProperty("metrics.reporter.types", "jmx, capture");
		System.setProperty("metrics.reporter.capture", "interval=1");
	}

	@Test
	void metricsReachJmxAndTheExtensionReporter() throws Exception {
		MetricSystem.counter("job9.counter").inc(7);
		assertEquals(7L, ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("kd.metrics:name=job9.counter,type=counters"), "Count"));
		assertTrue(Wait.until(() -> CaptureReport.reports.stream().anyMatch(r -> r.contains("job9.counter")), 30_000));
		String json = CaptureReport.reports.stream().filter(r -> r.contains("job9.counter")).findFirst().get();
		// The JSON must carry the count of 7 given by inc(7) above.
		assertTrue(json.contains("\"count\":7"), json);
	}
}
