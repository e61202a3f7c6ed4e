/*
 * Keeps each thread's stack as a ThreadLocal chain of SpanContext nodes, each pointing to the node
 * it covers. An empty stack is a missing value, not an empty node, which is what isTracing checks.
 */
package kd.bos.trace.core;

/**
 * The current span of each thread, as a stack: a span made current remembers the one it replaces,
 * and closing it makes that one current again.
 */
class SpanContextHolder {

	private static final ThreadLocal<SpanContext> CURRENT = new ThreadLocal<>();

	static InnerSpan getCurrentSpan() {
		SpanContext ctx = CURRENT.get();
		return ctx == null ? null : ctx.span;
	}

	static void setCurrentSpan(InnerSpan span) {
		// Pushes with autoClose off, so this span is popped only by its own close.
		push(span, false);
	}

	static void removeCurrentSpan() {
		// Drops the whole chain of this thread, not only the top node.
		CURRENT.remove();
	}

	static boolean isTracing() {
		return CURRENT.get() != null;
	}

	/**
	 * The span already current is not pushed again. An autoClose span is popped together with the
	 * span above it.
	 */
	static void push(InnerSpan span, boolean autoClose) {
		SpanContext ctx = CURRENT.get();
		// Compared by equals, so the same trace and span id, including a continuation copy, is not
		// stacked twice and one close pops it.
		if (ctx != null && span.equals(ctx.span)) {
			return;
		}
		CURRENT.set(new SpanContext(span, autoClose, ctx));
	}

	/**
	 * Pops the current span; each autoClose span under it is popped too and handed to the
	 * function.
	 */
	static void close(SpanFunction spanFunction) {
		SpanContext ctx = CURRENT.get();
		if (ctx == null) {
			return;
		}
		SpanContext parent = ctx.parent;
		// With A, then an autoClose B, then C on top, close applies the function to B, stops at A
		// and makes A current. C itself is never passed to the function.
		while (parent != null && parent.autoClose) {
			spanFunction.apply(parent.span);
			parent = parent.parent;
		}
		if (parent == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(parent);
		}
	}

	interface SpanFunction {
		void apply(InnerSpan span);
	}

	private static class SpanContext {
		final InnerSpan span;
		final boolean autoClose;
		final SpanContext parent;

		SpanContext(InnerSpan span, boolean autoClose, SpanContext parent) {
			this.span = span;
			this.autoClose = autoClose;
			this.parent = parent;
		}
	}
}
