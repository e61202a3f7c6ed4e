/*
 * A MeasurementReporter whose sender serializes the whole batch with JSONUtils and passes the text
 * to report.report. The name argument becomes each measurement's category, tags are empty and
 * names are unchanged.
 */
package kd.bos.metric.reporter.spi;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import com.codahale.metrics.Clock;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;

import kd.bos.metric.reporter.Report;
import kd.bos.metric.reporter.cloudmetric.api.measurements.MetricMeasurementTransformer;
import kd.bos.metric.reporter.cloudmetric.measurements.MeasurementReporter;
import kd.bos.util.JSONUtils;

/**
 * Hands each period's measurements, as one JSON array, to a Report extension.
 */
public class SPIReport extends MeasurementReporter {

	public SPIReport(Report report, MetricRegistry registry, String name, MetricFilter filter, TimeUnit rateUnit,
			TimeUnit durationUnit) {
		// Unlike HttpInlinerSender, an empty period is still passed on.
		super(measurements -> report.report(JSONUtils.toString(measurements)), name, registry, filter, rateUnit,
				durationUnit, Clock.defaultClock(), Collections.emptyMap(), MetricMeasurementTransformer.NOOP);
	}
}
