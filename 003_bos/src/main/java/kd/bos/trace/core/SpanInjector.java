/*
 * Declares how a span's data is written into an outgoing carrier, the counterpart of SpanExtractor
 * on the receiving side.
 */
package kd.bos.trace.core;

/**
 * Writes a span into the carrier of an outgoing request (headers, attachments).
 */
public interface SpanInjector<T> {

	void inject(InnerSpan span, T carrier);
}
