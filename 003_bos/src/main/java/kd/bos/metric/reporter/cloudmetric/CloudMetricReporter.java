package kd.bos.metric.reporter.cloudmetric;

import com.codahale.metrics.Clock;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.metric.reporter.cloudmetric.api.measurements.MetricMeasurementTransformer;
import kd.bos.metric.reporter.cloudmetric.measurements.HttpInlinerSender;
import kd.bos.metric.reporter.cloudmetric.measurements.MeasurementReporter;
import kd.bos.metric.reporter.cloudmetric.measurements.Sender;
import kd.bos.metric.reporter.cloudmetric.misc.Miscellaneous;

/**
 * Entry point for the reporter. The builder gathers settings, and build() turns them into a
 * MeasurementReporter.
 */
public class CloudMetricReporter {

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    public static class Builder {

        private final MetricRegistry registry;
        private Clock clock;

        private TimeUnit rateUnit;
        private TimeUnit durationUnit;
        private MetricFilter mFilter;
        private boolean fSkipIdleMetrics;

        private String fCategory;
        private String fToken;

        private HttpProtocol protocol;
        private final Map<String, String> tags;

        /**
         * Starts as NOOP. transformer() rejects null, so this field is never null.
         */
        private MetricMeasurementTransformer measurementTransformer = MetricMeasurementTransformer.NOOP;
        private ScheduledExecutorService executor;

        /**
         * Defaults are rates per second, durations in milliseconds, all metrics, the default
         * clock, and no tags.
         */
        private Builder(MetricRegistry registry) {
            this.registry = registry;
            clock = Clock.defaultClock();
            rateUnit = TimeUnit.SECONDS;
            durationUnit = TimeUnit.MILLISECONDS;
            mFilter = MetricFilter.ALL;
            tags = new HashMap<>();
        }

        public Builder withClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Specifies the executor to use while scheduling reporting of metrics.
         * Default value is null.
         * With a null value the reporter is built without an explicit executor.
         *
         * @param executor the executor to use while scheduling reporting of metrics.
         */
        public Builder withScheduler(ScheduledExecutorService executor) {
            // A null executor is allowed and makes build() use the MeasurementReporter constructor
            // without one.
            this.executor = executor;
            return this;
        }

        /**
         * Specifies info about metrics
         */
        public Builder category(String category) {
            this.fCategory = category;
            return this;
        }

        /**
         * Handed to the HTTP sender as given. It stays null if never set.
         */
        public Builder token(String token) {
            this.fToken = token;
            return this;
        }

        /**
         * Convert rates to the given time unit.
         *
         * @param rateUnit a unit of time
         */
        public Builder convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        /**
         * Convert durations to the given time unit.
         *
         * @param durationUnit a unit of time
         */
        public Builder convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        /**
         * Only report metrics which match the given filter.
         *
         * @param filter a {@link MetricFilter}
         */
        public Builder filter(MetricFilter filter) {
            this.mFilter = filter;
            return this;
        }

        /**
         * Sets the flag for skipping metrics that have seen no activity.
         *
         * @param skipIdleMetrics the flag value
         */
        public Builder skipIdleMetrics(boolean skipIdleMetrics) {
            this.fSkipIdleMetrics = skipIdleMetrics;
            return this;
        }

        public boolean isSkipIdleMetrics() {
            return this.fSkipIdleMetrics;
        }

        public Builder url(String url) {
            // Each call replaces the previous protocol, so the last url wins.
            this.protocol = new HttpProtocol(url);
            return this;
        }

        public ScheduledReporter build() {
            // The sender is built first. Without a prior url() call, build() throws
            // IllegalStateException ("unsupported protocol: null") before any reporter exists.
            Sender s = buildSender();

            ScheduledReporter reporter = (executor == null) ?
                    new MeasurementReporter(s, fCategory, registry, mFilter, rateUnit, durationUnit, clock, tags, measurementTransformer) :
                    new MeasurementReporter(s, fCategory, registry, mFilter, rateUnit, durationUnit, clock, tags, measurementTransformer, executor);
            return reporter;
        }

        public Builder transformer(MetricMeasurementTransformer transformer) {
            Objects.requireNonNull(transformer, "given MetricMeasurementTransformer cannot be null");
            this.measurementTransformer = transformer;
            return this;
        }

        public Builder tag(String tagKey, String tagValue) {
            Miscellaneous.requireNotEmptyParameter(tagKey, "tag");
            Miscellaneous.requireNotEmptyParameter(tagValue, "value");
            // A repeated key overwrites its earlier value.
            tags.put(tagKey, tagValue);
            return this;
        }

        private Sender buildSender() {
            // Null fails instanceof, so a missing url ends in the exception below.
            if (protocol instanceof HttpProtocol) {
                return new HttpInlinerSender(protocol, fToken);
            }
            throw new IllegalStateException("unsupported protocol: " + protocol);
        }
    }
}
