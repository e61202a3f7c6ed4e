/*
 * Runs a Callable inside a trace span. If a parent span is present, it continues that span and
 * detaches it afterwards; otherwise an inner LocalComponentTraceCallable starts a fresh span,
 * which is closed afterwards. Start and close each look up the parent separately, so both must see
 * the same answer.
 */
package kd.bos.trace.instrument.async;

import java.util.concurrent.Callable;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanNamer;
import kd.bos.trace.core.TraceCallable;
import kd.bos.trace.core.TraceKeys;

public class SpanContinuingTraceCallable<V> extends TraceCallable<V> {

    private final LocalComponentTraceCallable<V> traceCallable;

    public SpanContinuingTraceCallable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
                                       Callable<V> delegate) {
        super(tracer, spanNamer, delegate);
        // Built over the same delegate, but only its startSpan is used, for the case with no
        // parent span.
        this.traceCallable = new LocalComponentTraceCallable<>(tracer, traceKeys, spanNamer, delegate);
    }

    public SpanContinuingTraceCallable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
                                       String name, Callable<V> delegate) {
        super(tracer, spanNamer, delegate, name);
        this.traceCallable = new LocalComponentTraceCallable<>(tracer, traceKeys, spanNamer, name, delegate);
    }

    /**
     * Any exception from the delegate, checked or not, comes out wrapped in an
     * IllegalStateException; the span is still closed or detached in finally.
     */
    @Override
    public V call() {
        InnerSpan span = startSpan();
        try {
            return getDelegate().call();
        } catch (Exception e) {
            throw new IllegalStateException("apm call exception,errMessage:",e);
        } finally {
            close(span);
        }
    }

    @Override
    protected InnerSpan startSpan() {
        InnerSpan span = getParent();
        if (span == null) {
            // no parent span present -> let the local component callable create a new one
            return this.traceCallable.startSpan();
        }
        // continue an existing span
        return continueSpan(span);
    }

    @Override
    protected void close(InnerSpan span) {
        if (getParent() == null) {
            // the span was opened here, so close it; otherwise only detach it
            super.close(span);
        } else {
            super.detachSpan(span);
        }
    }

}
