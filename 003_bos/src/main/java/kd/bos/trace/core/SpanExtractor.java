package kd.bos.trace.core;

/**
 * Reads the span a caller sent along with a request from its carrier (headers, attachments).
 */
public interface SpanExtractor<T> {

	/**
	 * The caller's span, or null when the carrier holds no trace.
	 */
	InnerSpan joinTrace(T carrier);
}
