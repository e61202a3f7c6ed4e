/*
 * Declares sending of spans in the Zipkin v1 model, one at a time or as an array.
 */
package kd.bos.trace.reporter.zipkin;

import zipkin.Span;

/**
 * Sends spans in the Zipkin v1 model.
 */
public interface ZipkinSpanReporter {

	void report(Span span);

	void report(Span[] spans);
}
