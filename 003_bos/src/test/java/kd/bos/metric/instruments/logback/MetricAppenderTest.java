/*
 * Loads a logback configuration from a test resource and checks that log events become marks on
 * per-level meters and on one "all" meter. The meters are global, so counts are read before
 * logging and only the increments are compared.
 */
package kd.bos.metric.instruments.logback;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import kd.bos.metric.MetricSystem;

class MetricAppenderTest {

	@Test
	void logEventsBecomeMeters() throws Exception {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Resetting drops the current configuration so only the appender setup from the XML
		// resource applies.
		context.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		configurator.doConfigure(getClass().getResource("/kd/bos/metric/metric-appender-logback.xml"));

		long warn = MetricSystem.meter("kd.metrics.logback.warn").getCount();
		long all = MetricSystem.meter("kd.metrics.logback.all").getCount();
		long error = MetricSystem.meter("kd.metrics.logback.error").getCount();
		Logger log = LoggerFactory.getLogger("job10");
		log.warn("w");
		log.error("e");
		log.debug("below the root level: not counted");
		assertEquals(warn + 1, MetricSystem.meter("kd.metrics.logback.warn").getCount());
		// Of the three calls only warn and error pass the root level, so "all" grows by 2, not 3.
		assertEquals(all + 2, MetricSystem.meter("kd.metrics.logback.all").getCount());
		assertEquals(error + 1, MetricSystem.meter("kd.metrics.logback.error").getCount());
	}
}
