/*
 * Checks that PerfLogger writes only the types listed in perfLog.types, as JSON. It also checks
 * that SlowLogger sends plain messages to a replaced instance and formatted ones to its logback
 * logger. Both loggers are swapped for subclasses whose log0 collects messages in a list, so
 * output can be asserted directly.
 */
package kd.bos.perflog;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import kd.bos.slowlog.SlowLogger;

class PerfLoggerTest {

	@Test
	void perfAndSlowLogsGoToTheirTargets() {
		System.setProperty("perfLog.enable", "true");
		// Spaces around the comma are allowed, and "cache" is not listed, so that call writes
		// nothing.
		System.setProperty("perfLog.types", "db, mq");
		List<String> perf = new ArrayList<>();
		PerfLogger.setInstance(new PerfLogger() {
			@Override
			protected void log0(String message) {
				perf.add(message);
			}
		});
		PerfLogger.log("db", 12, "sql:select 1,ignored");
		PerfLogger.log("cache", 3, null);
		assertEquals(1, perf.size());
		// Shown by these checks, the text after "sql:" up to the comma becomes the sql field, and
		// the part after the comma is dropped.
		assertTrue(perf.get(0).contains("\"perfLog-type\":\"db\"") && perf.get(0).contains("\"sql\":\"select 1\""),
				perf.get(0));
		assertFalse(perf.get(0).contains("ignored"));

		List<String> slow = new ArrayList<>();
		SlowLogger.setInstance(new SlowLogger() {
			@Override
			protected void log0(String message) {
				slow.add(message);
			}
		});
		SlowLogger.log("to the instance");
		assertEquals(List.of("to the instance"), slow);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		((Logger) LoggerFactory.getLogger(SlowLogger.class)).addAppender(appender);
		// The placeholder form is formatted as "slow 3001 ms" and is seen by the list appender
		// attached to the SlowLogger class logger.
		SlowLogger.log("slow {} ms", 3001);
		assertEquals("slow 3001 ms", appender.list.get(0).getFormattedMessage());
	}
}
