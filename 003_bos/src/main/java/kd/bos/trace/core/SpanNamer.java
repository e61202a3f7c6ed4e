/*
 * Declares how a task object is turned into a span name, with defaultValue returned when nothing
 * better is found.
 */
package kd.bos.trace.core;

/**
 * Names the span of a task handed to another thread.
 */
public interface SpanNamer {

	String name(Object object, String defaultValue);
}
