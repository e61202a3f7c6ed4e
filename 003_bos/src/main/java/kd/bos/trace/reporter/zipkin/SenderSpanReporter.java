/*
 * Wraps a Sender in an asynchronous reporter that queues spans and sends them in the background.
 * Queue metrics are routed to the given SpanMetricReporter. Single spans and span arrays both end
 * up in the same delegate. Close stops the delegate first and then the sender, and a sender close
 * failure is logged rather than thrown.
 */
package kd.bos.trace.reporter.zipkin;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kd.bos.trace.metric.SpanMetricReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin.Span;
import zipkin.reporter.AsyncReporter;
import zipkin.reporter.Sender;

public final class SenderSpanReporter implements ZipkinSpanReporter, Flushable, Closeable {
	
	private static Logger logger = LoggerFactory.getLogger(SenderSpanReporter.class);

    private final Sender sender;
    private final AsyncReporter<Span> delegate;

    /**
     * The queue holds at most 1000 spans. flushInterval is in seconds and is passed as the
     * reporter's message timeout.
     */
    public SenderSpanReporter(Sender sender, int flushInterval, SpanMetricReporter spanMetricReporter) {
        this.sender = sender;
        this.delegate = AsyncReporter.builder(this.sender)
                .queuedMaxSpans(1000) // max span queue
                .messageTimeout(flushInterval, TimeUnit.SECONDS)
                .metrics(new ReporterMetricsAdapter(spanMetricReporter))
                .build();
    }

    @Override
    public void report(Span span) {
        delegate.report(span);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void close() {
        delegate.close();
        try {
            sender.close();
        } catch (IOException e) {
        	logger.warn("SenderSpanReporter.close error:"+e);
        }
    }

    @Override
    public void report(Span[] span) {
        if (span.length == 1) {
            this.report(span[0]);
            return;
        }

        for (Span s : span) {
            delegate.report(s);
        }
    }

}
