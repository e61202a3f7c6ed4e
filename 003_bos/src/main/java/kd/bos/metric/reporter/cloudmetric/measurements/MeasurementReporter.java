/*
 * Bridges a Dropwizard registry to a Sender. The scheduler calls report with the filtered metrics,
 * and each metric becomes a map of name (through the transformer), category, shared timestamp, the
 * common tags and a fields map. The batch then goes to the sender in one call. Counts stay raw,
 * rates are scaled by convertRate and timer durations by convertDuration. Send failures are logged
 * at WARN and not rethrown. Builder subclasses supply the sender, while Builder keeps the settings
 * they share.
 */
package kd.bos.metric.reporter.cloudmetric.measurements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import kd.bos.metric.reporter.cloudmetric.api.measurements.MetricMeasurementTransformer;

/**
 * On each period turns every metric of the registry into one measurement (name, category,
 * timestamp, tags, fields) and hands the batch to the sender. Rates are per rate unit, durations
 * in the duration unit.
 */
public class MeasurementReporter extends ScheduledReporter {

	private static final Logger logger = LoggerFactory.getLogger(MeasurementReporter.class);

	private final Sender sender;
	private final String category;
	private final Clock clock;
	/**
	 * The same map instance is put into every measurement of every period.
	 */
	private final Map<String, String> tags;
	private final MetricMeasurementTransformer transformer;

	public MeasurementReporter(Sender sender, String category, MetricRegistry registry, MetricFilter filter,
			TimeUnit rateUnit, TimeUnit durationUnit, Clock clock, Map<String, String> tags,
			MetricMeasurementTransformer transformer) {
		super(registry, "measurement-reporter", filter, rateUnit, durationUnit);
		this.sender = sender;
		this.category = category;
		this.clock = clock;
		this.tags = tags;
		this.transformer = transformer;
	}

	public MeasurementReporter(Sender sender, String category, MetricRegistry registry, MetricFilter filter,
			TimeUnit rateUnit, TimeUnit durationUnit, Clock clock, Map<String, String> tags,
			MetricMeasurementTransformer transformer, ScheduledExecutorService executor) {
		super(registry, "measurement-reporter", filter, rateUnit, durationUnit, executor);
		this.sender = sender;
		this.category = category;
		this.clock = clock;
		this.tags = tags;
		this.transformer = transformer;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
			SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
		// One clock read per report, so all measurements of a period share a timestamp;
		// ElasticSearchReporter takes the first one's for the whole batch.
		long now = clock.getTime();
		List<Map<String, Object>> measurements = new ArrayList<>();
		gauges.forEach((name, g) -> {
			Map<String, Object> fields = new HashMap<>(2);
			fields.put("value", g.getValue());
			measurements.add(measurement(name, now, fields));
		});
		counters.forEach((name, c) -> {
			Map<String, Object> fields = new HashMap<>(2);
			fields.put("count", c.getCount());
			measurements.add(measurement(name, now, fields));
		});
		histograms.forEach((name, h) -> {
			Map<String, Object> fields = new HashMap<>(16);
			fields.put("count", h.getCount());
			// Histogram values are in the caller's units, so a factor of 1.0 leaves them
			// unchanged.
			putSnapshot(fields, h.getSnapshot(), 1.0);
			measurements.add(measurement(name, now, fields));
		});
		meters.forEach((name, m) -> {
			Map<String, Object> fields = new HashMap<>(8);
			putRates(fields, m);
			measurements.add(measurement(name, now, fields));
		});
		timers.forEach((name, t) -> {
			Map<String, Object> fields = new HashMap<>(16);
			putRates(fields, t);
			// Timer snapshots hold nanoseconds, and convertDuration(1) is the scale to the
			// duration unit: 1e-6 for milliseconds, so a 2,500,000 ns max becomes 2.5.
			putSnapshot(fields, t.getSnapshot(), convertDuration(1));
			measurements.add(measurement(name, now, fields));
		});
		// Any Exception from the sender, runtime ones included, is logged as its toString only,
		// without a stack, and not rethrown.
		try {
			sender.send(measurements);
		} catch (Exception e) {
			logger.warn("MeasurementReporter send error:" + e);
		}
	}

	private Map<String, Object> measurement(String metricName, long timestamp, Map<String, Object> fields) {
		Map<String, Object> m = new HashMap<>(8);
		m.put("name", transformer.measurementName(metricName));
		m.put("category", category);
		m.put("timestamp", timestamp);
		m.put("tags", tags);
		m.put("fields", fields);
		return m;
	}

	private void putRates(Map<String, Object> fields, Metered m) {
		// count stays raw, and the four rates go through convertRate: e.g. 0.5 events per second
		// becomes 30 with rate unit MINUTES.
		fields.put("count", m.getCount());
		fields.put("m1_rate", convertRate(m.getOneMinuteRate()));
		fields.put("m5_rate", convertRate(m.getFiveMinuteRate()));
		fields.put("m15_rate", convertRate(m.getFifteenMinuteRate()));
		fields.put("mean_rate", convertRate(m.getMeanRate()));
	}

	/**
	 * @param factor applied to every value, e.g. nanoseconds to the duration unit for timers
	 */
	private void putSnapshot(Map<String, Object> fields, Snapshot s, double factor) {
		fields.put("min", s.getMin() * factor);
		fields.put("max", s.getMax() * factor);
		fields.put("mean", s.getMean() * factor);
		fields.put("stddev", s.getStdDev() * factor);
		fields.put("p50", s.getMedian() * factor);
		fields.put("p75", s.get75thPercentile() * factor);
		fields.put("p95", s.get95thPercentile() * factor);
		fields.put("p99", s.get99thPercentile() * factor);
		fields.put("p999", s.get999thPercentile() * factor);
	}

	/**
	 * Settings shared by the builders of the reporters that send measurements.
	 */
	public abstract static class Builder<B extends Builder<B>> {

		protected final MetricRegistry registry;
		protected String category;
		/**
		 * Defaults: rates per second, durations in milliseconds, and every metric passes the
		 * filter.
		 */
		protected TimeUnit rateUnit = TimeUnit.SECONDS;
		protected TimeUnit durationUnit = TimeUnit.MILLISECONDS;
		protected MetricFilter filter = MetricFilter.ALL;
		protected boolean skipIdleMetrics;
		/**
		 * The builder's own map is handed to the reporter, not a copy.
		 */
		protected final Map<String, String> tags = new HashMap<>();

		protected Builder(MetricRegistry registry) {
			this.registry = registry;
		}

		@SuppressWarnings("unchecked")
		private B self() {
			return (B) this;
		}

		public B category(String category) {
			this.category = category;
			return self();
		}

		public B convertRatesTo(TimeUnit rateUnit) {
			this.rateUnit = rateUnit;
			return self();
		}

		public B convertDurationsTo(TimeUnit durationUnit) {
			this.durationUnit = durationUnit;
			return self();
		}

		public B filter(MetricFilter filter) {
			this.filter = filter;
			return self();
		}

		public B skipIdleMetrics(boolean skipIdleMetrics) {
			this.skipIdleMetrics = skipIdleMetrics;
			return self();
		}

		/**
		 * A null value is not kept.
		 */
		public B tag(String key, String value) {
			if (value != null) {
				tags.put(key, value);
			}
			return self();
		}

		/**
		 * Protected, so only subclasses that supply their own sender build reporters. The clock is
		 * the system default and names are not transformed.
		 */
		protected MeasurementReporter build(Sender sender) {
			return new MeasurementReporter(sender, category, registry, filter, rateUnit, durationUnit,
					Clock.defaultClock(), tags, MetricMeasurementTransformer.NOOP);
		}
	}
}
