/*
 * Walks the shared MetricRegistry once per request and builds five sections, each a TreeMap so
 * that metric names come out sorted. Gauges are read directly, counters give their count and
 * meters give their rates. Histograms and timers go through snapshot, which scales every value by
 * a factor. The result is wrapped in an ApiResponse with msg success.
 */
package kd.bos.eye.api.jmx;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.metric.MetricSystem;
import kd.bos.util.JSONUtils;

/**
 * The node's metrics (the registry that the JMX reporter publishes under kd.metrics) as JSON,
 * by kind: gauges, counters, meters, histograms and timers (timer durations in ms).
 */
public class JmxHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		MetricRegistry registry = MetricSystem.getMetricRegistry();
		Map<String, Object> data = new LinkedHashMap<>();
		Map<String, Object> gauges = new TreeMap<>();
		for (Map.Entry<String, Gauge> e : registry.getGauges().entrySet()) {
			Object value;
			// A gauge that throws would abort the whole answer, so its message is shown as the
			// value instead; a null message becomes the text null.
			try {
				value = e.getValue().getValue();
			} catch (RuntimeException ex) {
				value = String.valueOf(ex.getMessage());
			}
			gauges.put(e.getKey(), value);
		}
		data.put("gauges", gauges);
		Map<String, Object> counters = new TreeMap<>();
		for (Map.Entry<String, Counter> e : registry.getCounters().entrySet()) {
			counters.put(e.getKey(), e.getValue().getCount());
		}
		data.put("counters", counters);
		Map<String, Object> meters = new TreeMap<>();
		for (Map.Entry<String, Meter> e : registry.getMeters().entrySet()) {
			Meter m = e.getValue();
			Map<String, Object> v = new LinkedHashMap<>();
			v.put("count", m.getCount());
			v.put("m1_rate", m.getOneMinuteRate());
			v.put("m5_rate", m.getFiveMinuteRate());
			v.put("m15_rate", m.getFifteenMinuteRate());
			v.put("mean_rate", m.getMeanRate());
			meters.put(e.getKey(), v);
		}
		data.put("meters", meters);
		Map<String, Object> histograms = new TreeMap<>();
		for (Map.Entry<String, Histogram> e : registry.getHistograms().entrySet()) {
			// Factor 1: histogram values are reported unscaled.
			histograms.put(e.getKey(), snapshot(e.getValue().getCount(), e.getValue().getSnapshot(), 1));
		}
		data.put("histograms", histograms);
		Map<String, Object> timers = new TreeMap<>();
		for (Map.Entry<String, Timer> e : registry.getTimers().entrySet()) {
			// Timer snapshots are in nanoseconds, and 1e-6 turns them into milliseconds, e.g.
			// 2,500,000 ns becomes 2.5 ms. Count and mean_rate are not scaled.
			Map<String, Object> v = snapshot(e.getValue().getCount(), e.getValue().getSnapshot(), 1e-6);
			v.put("mean_rate", e.getValue().getMeanRate());
			timers.put(e.getKey(), v);
		}
		data.put("timers", timers);
		ApiResponse<Map<String, Object>> response = new ApiResponse<>();
		response.setMsg("success");
		response.setData(data);
		writeJson(JSONUtils.toString(response), exchange);
	}

	/**
	 * Common shape for histograms and timers; LinkedHashMap keeps count, min, max, mean and the
	 * percentiles in this order. min and max are longs multiplied by a double, so they come out as
	 * doubles.
	 */
	private static Map<String, Object> snapshot(long count, Snapshot s, double factor) {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("count", count);
		v.put("min", s.getMin() * factor);
		v.put("max", s.getMax() * factor);
		v.put("mean", s.getMean() * factor);
		v.put("p50", s.getMedian() * factor);
		v.put("p75", s.get75thPercentile() * factor);
		v.put("p95", s.get95thPercentile() * factor);
		v.put("p99", s.get99thPercentile() * factor);
		return v;
	}
}
