/*
 * Counts logback events into metric-system meters: one meter for every event plus one per standard
 * level, named from a configurable prefix. start must run before events arrive, because it creates
 * the meters that append marks.
 */
package kd.bos.metric.instruments.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;

/**
 *
 * MetricAppender mark to metric system when an event incoming
 *
 */

public class MetricAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    private static final String config_prefix_key = "metric.logback.prefix";

    private String prefix = "kd.metrics.logback.";

    private String name(String name) {
        return prefix + name;
    }


    @Override
    public void start() {
        // If the metric.logback.prefix system property is set, it replaces the default, which by
        // default yields names such as kd.metrics.logback.warn.
        prefix = System.getProperty(config_prefix_key, prefix);
        all = MetricSystem.meter(name("all"));
        trace = MetricSystem.meter(name("trace"));
        debug = MetricSystem.meter(name("debug"));
        info = MetricSystem.meter(name("info"));
        warn = MetricSystem.meter(name("warn"));
        error = MetricSystem.meter(name("error"));
        // The meters exist before super.start marks the appender started, so append never runs
        // while the fields are still null.
        super.start();
    }


    private Meter all;
    private Meter trace;
    private Meter debug;
    private Meter info;
    private Meter warn;
    private Meter error;


    @Override
    protected void append(ILoggingEvent eventObject) {
        all.mark();// count all

        switch (eventObject.getLevel().toInt()) {
            case Level.TRACE_INT:
                trace.mark();
                break;
            case Level.DEBUG_INT:
                debug.mark();
                break;
            case Level.INFO_INT:
                info.mark();
                break;
            case Level.WARN_INT:
                warn.mark();
                break;
            case Level.ERROR_INT:
                error.mark();
                break;
            // Levels other than the five listed, such as ALL or OFF, are counted only by the all
            // meter.
            default:
                break;
        }
    }
}
