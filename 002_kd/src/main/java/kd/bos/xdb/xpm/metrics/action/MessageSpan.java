/*
 * Renders as the span name segment, one space, then the message exactly as given.
 */
package kd.bos.xdb.xpm.metrics.action;

/**
 * A free-text step recorded through ActionMetric.stat(String).
 */
public final class MessageSpan extends ActionSpan {
	private final String msg;

	public MessageSpan(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		return getSpanNameSegment() + ' ' + msg;
	}
}
