/*
 * Creates, continues and closes trace spans for the current thread, and keeps the active span in
 * SpanContextHolder. A root span reuses the thread's trace id from TraceIdUtil or creates a new
 * one, then passes through a sampler. A child span copies the trace id, process id, exportability
 * and baggage from its parent and records the parent as its saved span. Every created span passes
 * through continueSpan, which makes it current. close reports the span and returns the saved span,
 * and wrap carries the active span into Callable and Runnable tasks.
 */
package kd.bos.trace.core;

import java.util.Random;
import java.util.concurrent.Callable;

import kd.bos.trace.instrument.async.SpanContinuingTraceCallable;
import kd.bos.trace.instrument.async.SpanContinuingTraceRunnable;
import kd.bos.trace.log.SpanLogger;
import kd.bos.trace.reporter.apicall.APICallReporterProvider;
import kd.bos.trace.reporter.topology.TopologyReporterProvider;
import kd.bos.trace.util.SpanNameUtil;
import kd.bos.trace.util.TraceIdUtil;

public class DefaultTracer implements InnerTracer{

	/**
	 * These shared reporters receive every span passed to close, in addition to the configured
	 * spanReporter.
	 */
	private static final InnerSpanReporter topologyReporter =  TopologyReporterProvider.getInstance();
	
	private static final InnerSpanReporter apiCallReporter =  APICallReporterProvider.getInstance();
	
	
    /**
     * 跨度名称的最大长度
     */
    private static final int MAX_CHARS_IN_SPAN_NAME = 50;

	private final Sampler defaultSampler;
	private final SpanNamer spanNamer;
	private final SpanLogger spanLogger;
	private final InnerSpanReporter spanReporter;
	private final TraceKeys traceKeys;

	public DefaultTracer(Sampler defaultSampler, Random random, SpanNamer spanNamer,
			SpanLogger spanLogger, InnerSpanReporter spanReporter, TraceKeys traceKeys) {
		this(defaultSampler, random, spanNamer,  spanLogger, spanReporter, false, traceKeys);
	}
	public DefaultTracer(Sampler defaultSampler, Random random, SpanNamer spanNamer,
			SpanLogger spanLogger, InnerSpanReporter spanReporter, boolean traceId128, TraceKeys traceKeys) {
		this.defaultSampler = defaultSampler;
		this.spanNamer = spanNamer;
		this.spanLogger = spanLogger;
		this.spanReporter = spanReporter;
		// A null TraceKeys is replaced with a default instance, so wrap never hands null keys to
		// the wrapper tasks.
		this.traceKeys = traceKeys != null ? traceKeys : new TraceKeys();
	}

	// custom start span method
	@Override
	public InnerSpan createSpan(String name, InnerSpan parent) {
		// Without a parent this falls back to the sampler path. With a parent, the child is built
		// from that parent rather than from the thread's current span.
		if (parent == null) return createSpan(name);
		return continueSpan(createChild(parent, name, false));
	}

	// custom start span method
	@Override
	public InnerSpan createSpan(String name, InnerSpan parent, boolean isCrossNode) {
		if (parent == null) return createSpan(name, isCrossNode);
		return continueSpan(createChild(parent, name, isCrossNode));
	}

	@Override
	public InnerSpan createSpan(String name) {
		return createSpan(name, this.defaultSampler);
	}

	@Override
	public long createTraceId(){
		return this.createId();
	}
	@Override
	public InnerSpan createSpan(String name, boolean isCrossNode) {
		return createSpan(name, this.defaultSampler, isCrossNode);
	}


    private long getTraceId(){
        long l =TraceIdUtil.getCurrentTraceId();
        // A value of -1 means the thread has no trace id, so a new one is created; otherwise the
        // root joins the existing trace.
        return l == -1 ? createId() : l;
    }
    
	@Override
	public InnerSpan createSpan(String name, Sampler sampler) {
		String shortenedName = SpanNameUtil.shorten(name);
		InnerSpan span;
		// When a span is already active, the new span becomes its child and the sampler argument
		// is not consulted.
		if (isTracing()) {
			span = createChild(getCurrentSpan(), shortenedName, false);
		}
		else {
		    long traceId = getTraceId();
		    
			// A root span uses its trace id as its span id, so the two ids are equal.
			span = InnerSpan.builder()
				.name(shortenedName)
				.traceId(traceId)
				.spanId(traceId)
				.isCrossNode(false)
                .build();
			
			// A null sampler falls back to the default before sampling decides whether the root
			// stays exportable.
			if(sampler == null) {
			    sampler = defaultSampler;
			}
			span = sampledSpan(span,sampler);
			spanLogger.logStartedSpan(null, span);
		}
		return continueSpan(span);
	}

	@Override
	public InnerSpan createSpan(String name, Sampler sampler, boolean isCrossNode) {
		String shortenedName = SpanNameUtil.shorten(name);
		InnerSpan span;
		if (isTracing()) {
			span = createChild(getCurrentSpan(), shortenedName, isCrossNode);
		}
		else {
		    long traceId = getTraceId();

			span = InnerSpan.builder()
					.name(shortenedName)
					.traceId(traceId)
					.spanId(traceId)
					.isCrossNode(isCrossNode)
					.build();

			if(sampler == null) {
				sampler = defaultSampler;
			}
			span = sampledSpan(span,sampler);
			spanLogger.logStartedSpan(null, span);
		}
		return continueSpan(span);
	}

	private String shortenNameIfNecessary(String name) {
		int maxLength = name.length() > MAX_CHARS_IN_SPAN_NAME ?
				MAX_CHARS_IN_SPAN_NAME : name.length();
		return name.substring(0, maxLength);
	}

	@Override
	public InnerSpan detach(InnerSpan span) {
		if (span == null) {
			return null;
		}
		InnerSpan cur = SpanContextHolder.getCurrentSpan();
		// The thread's current span is cleared only if it is this span; in either case the caller
		// receives the saved span so it can be restored.
		if (span.equals(cur)) {
			SpanContextHolder.removeCurrentSpan();
		}
		return span.getSavedSpan();
	}

	@Override
	public InnerSpan close(InnerSpan span) {
		if (span == null) {
			return null;
		}
		InnerSpan cur = SpanContextHolder.getCurrentSpan();
		InnerSpan savedSpan = span.getSavedSpan();
		// Stopping, reporting and unwinding the thread context happen only when the span is the
		// thread's current one.
		if (span.equals(cur)) {
			span.stop();
			// A span whose saved span is among its parents is logged against that parent.
			// Otherwise it is reported only if it is not remote, so a remote span without such a
			// parent is neither reported nor logged here.
			if (savedSpan != null && span.getParents().contains(savedSpan.getSpanId())) {
				spanReporter.report(span);
				spanLogger.logStoppedSpan(savedSpan, span);
			}
			else if (!span.isRemote()) {
				spanReporter.report(span);
				spanLogger.logStoppedSpan(null, span);
			}
			// The holder unwinds the context and calls back so that a stopped span is logged
			// against this span's saved span.
			SpanContextHolder.close(new SpanContextHolder.SpanFunction() {
				@Override
				public void apply(InnerSpan span) {
					spanLogger.logStoppedSpan(savedSpan, span);
				}
			});
		}
		// These two reporters run even when the span is not current, so closing a non-current span
		// still reports topology and API-call data.
		topologyReporter.report(span);
		apiCallReporter.report(span);
		// Returns the saved span, which is null for a root, so the caller can resume it.
		return savedSpan;
	}

	InnerSpan createChild(InnerSpan parent, String name, boolean isCrossNode) {
		String shortenedName = SpanNameUtil.shorten(name);
		// Only the root branch uses this id; a child takes its trace id from the parent.
		long traceId = getTraceId();
		// A null parent yields a sampled root span, the same as the no-parent branch of
		// createSpan.
		if (parent == null) {
			InnerSpan span =  InnerSpan.builder()
					.name(shortenedName)
					.traceId(traceId)
					.spanId(traceId)
					.isCrossNode(isCrossNode)
                    .build();
			span = sampledSpan(span,defaultSampler);
			spanLogger.logStartedSpan(null, span);
			return span;
		}
		long id = this.createId();
		if (!isTracing()) {
			// If nothing is active on this thread, the parent is pushed first so that it becomes
			// this thread's context before the child is continued.
			SpanContextHolder.push(parent, true);
		}
		InnerSpan span = InnerSpan.builder()
				.name(shortenedName)
				.traceId(parent.getTraceId())
				.parent(parent.getSpanId())
				.spanId(id)
	    		.processId(parent.getProcessId())
				.savedSpan(parent)
				.exportable(parent.isExportable())
          		.baggage(parent.getBaggage())
          		.isCrossNode(isCrossNode)
          		.build();
		spanLogger.logStartedSpan(parent, span);
		return span;
	}

    private InnerSpan sampledSpan(InnerSpan span,Sampler sampler) {
        // An unsampled span is rebuilt with only its begin time, ids and name and is marked
        // non-exportable, so addTag later skips it; a sampled span is returned unchanged.
        if(!sampler.isSampled(span)) {
            return InnerSpan.builder()
                .begin(span.getBegin())
                .traceId(span.getTraceId())
                .spanId(span.getSpanId())
                .name(span.getName())
                .exportable(false)
                .build();
        } else {
            return span;
        }
    }

	private long createId() {
		return TraceIdUtil.createId();
	}

	@Override
	public InnerSpan continueSpan(InnerSpan span) {
		if (span != null) {
			spanLogger.logContinuedSpan(span);
			// The span is wrapped in a new InnerSpan linked to the span that was current, or to
			// the span's own saved span when nothing was current. That wrapper becomes current,
			// and callers receive the wrapper rather than the original.
			InnerSpan newSpan = createContinuedSpan(span, SpanContextHolder.getCurrentSpan());
			SpanContextHolder.setCurrentSpan(newSpan);
			return newSpan;
		}
		return null;
	}

	private InnerSpan createContinuedSpan(InnerSpan span,
			 InnerSpan saved) {
		if(saved == null && span.getSavedSpan()!=null){
			saved = span.getSavedSpan();
		}
		return new InnerSpan(span, saved);
	}

	@Override
	public InnerSpan getCurrentSpan() {
		return SpanContextHolder.getCurrentSpan();
	}

	@Override
	public boolean isTracing() {
		return SpanContextHolder.isTracing();
	}

	


	@Override
	public void addTag(String key, String value) {
		InnerSpan s = getCurrentSpan();
		// Tags are dropped without notice when no span is active or the active span was not
		// sampled.
		if(s != null && s.isExportable()) {
			s.tag(key, value);
		}
	}

	@Override
	public <V> Callable<V> wrap(Callable<V> callable) {
		// Outside a trace the task is returned unwrapped, so nothing is propagated into it.
		if (isTracing()) {
			return new SpanContinuingTraceCallable<V>(this,this.traceKeys, this.spanNamer, callable);
		} else {
			return callable;
		}
	}
	@Override
	public Runnable wrap(Runnable runnable) {
		if (isTracing()) {
			return new SpanContinuingTraceRunnable(this,this.traceKeys, this.spanNamer, runnable);
		} else {
			return runnable;
		}
	}
}
