/*
 * Builds the process-wide tracer once, during class initialization. It combines a configured
 * sampler, a default span namer, a no-op span logger and the reporter chosen by
 * InnerSpanReporterFactory, and getTracer returns that same instance on every call.
 */
package kd.bos.trace.core;

import java.security.SecureRandom;

import kd.bos.trace.log.NoOpSpanLogger;
import kd.bos.trace.log.SpanLogger;
import kd.bos.trace.reporter.InnerSpanReporterFactory;
import kd.bos.trace.sampler.ConfiguredSampler;

public class InnerFactory {

	/**
	 * Because creation runs in the static initializer, any failure in create surfaces the first
	 * time this class is used.
	 */
	private static InnerTracer tracerInstance = create();
	
	/**
	 * 获取内部调用跟踪环境。
	 * <p>
	 * 一般来说，每个进程只有一个跟踪环境。
	 * 
	 * @return 当前跟踪环境
	 */
	public static InnerTracer getTracer() {
		return tracerInstance;
	}
	
	private static InnerTracer create() {
		Sampler defaultSampler = new ConfiguredSampler();
		SecureRandom random = new SecureRandom();
		SpanNamer spanNamer = new DefaultSpanNamer();
        SpanLogger spanLogger = new NoOpSpanLogger();
        InnerSpanReporter spanReporter =  InnerSpanReporterFactory.getSpanReporter();
        TraceKeys traceKeys = new TraceKeys();
        return new DefaultTracer(defaultSampler, random, spanNamer, spanLogger, spanReporter, traceKeys);
	}
}
