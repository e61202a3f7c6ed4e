/*
 * Holds one timed unit of work and is built only through SpanBuilder, which gathers ids, parents,
 * tags and baggage before the private constructor fixes them. Timing is kept twice: wall-clock
 * milliseconds for begin, end and cost, and a nanoTime base for microsecond durations. stop ends
 * the span once, and the second constructor makes a continuation that shares tags, events and
 * baggage but carries its own saved span. idToHex and hexToId convert ids to and from 16-digit hex
 * text.
 */
package kd.bos.trace.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.instance.Instance;

/**
 * One timed unit of work in a trace: ids, name, tags, events and timing. Spans are equal when
 * their trace id and span id are equal.
 */
public class InnerSpan {

	/**
	 * Wall-clock start in milliseconds, taken from the builder or, when that is 0 or less, from
	 * the clock at construction.
	 */
	private final long begin;
	/**
	 * nanoTime reading moved back to match begin, so microsecond durations count from begin and
	 * not from construction.
	 */
	private final long startNanos;
	/**
	 * 0 means still running; volatile so a stop on one thread is seen by readers on others.
	 */
	private volatile long end;
	private volatile long durationMicros;
	private final String name;
	private final long traceId;
	private final long spanId;
	/**
	 * The builder's own list, not a copy; toString reads only its first entry.
	 */
	private final List<Long> parents;
	private final String processId;
	private final boolean exportable;
	private final boolean crossNode;
	private final String instanceId;
	private final InnerSpan savedSpan;
	private final Map<String, String> tags;
	private final List<Log> logs;
	/**
	 * Either the map given to the builder, kept by reference, or a new concurrent map when none
	 * was given.
	 */
	private final Map<String, String> baggage;

	private InnerSpan(SpanBuilder b) {
		this.begin = b.begin > 0 ? b.begin : System.currentTimeMillis();
		// If begin was passed as 5 ms before now, startNanos sits 5,000,000 ns before the current
		// nanoTime, so a stop right away gives about 5000 micros; with no begin the offset is
		// about 0.
		this.startNanos = System.nanoTime() - (System.currentTimeMillis() - this.begin) * 1000_000L;
		this.name = b.name;
		this.traceId = b.traceId;
		this.spanId = b.spanId;
		this.parents = b.parents;
		this.processId = b.processId;
		this.exportable = b.exportable;
		this.crossNode = b.crossNode;
		this.instanceId = b.instanceId != null ? b.instanceId : Instance.getInstanceId();
		this.savedSpan = b.savedSpan;
		// Copied, so tags added to the builder after build do not reach this span.
		this.tags = new ConcurrentHashMap<>(b.tags);
		// Copy-on-write, so a list from logs() can be iterated while another thread adds events.
		this.logs = new CopyOnWriteArrayList<>();
		this.baggage = b.baggage != null ? b.baggage : new ConcurrentHashMap<>();
	}

	/**
	 * The same span continued with another saved span. Tags, events and timing are shared with
	 * the original.
	 */
	public InnerSpan(InnerSpan span, InnerSpan savedSpan) {
		// end and durationMicros are copied by value at this moment, so a later stop on either
		// object leaves the other's timing unchanged.
		this.begin = span.begin;
		this.startNanos = span.startNanos;
		this.end = span.end;
		this.durationMicros = span.durationMicros;
		this.name = span.name;
		this.traceId = span.traceId;
		this.spanId = span.spanId;
		this.parents = span.parents;
		this.processId = span.processId;
		this.exportable = span.exportable;
		this.crossNode = span.crossNode;
		this.instanceId = span.instanceId;
		this.savedSpan = savedSpan;
		// tags, logs and baggage are the same objects as in the source span, so a tag or event
		// added through either shows in both.
		this.tags = span.tags;
		this.logs = span.logs;
		this.baggage = span.baggage;
	}

	public static SpanBuilder builder() {
		return new SpanBuilder();
	}

	/**
	 * 16 lower-case hex digits, e.g. 255 gives "00000000000000ff".
	 */
	public static String idToHex(long id) {
		String hex = Long.toHexString(id);
		// 255 gives "ff", and the first 14 zeros of the pad are put in front of it. Negative ids
		// already print as 16 digits and are returned as they are.
		return hex.length() >= 16 ? hex : "0000000000000000".substring(hex.length()) + hex;
	}

	/**
	 * Reads up to 16 hex digits as an unsigned id; of a longer (128-bit) id the low 64 bits count.
	 */
	public static long hexToId(String hex) {
		if (hex == null || hex.isEmpty()) {
			throw new IllegalArgumentException("Can't convert empty hex to id");
		}
		// A 32-digit id keeps its last 16 digits. "ffffffffffffffff" parses to -1, and a non-hex
		// digit throws NumberFormatException.
		String low = hex.length() > 16 ? hex.substring(hex.length() - 16) : hex;
		return Long.parseUnsignedLong(low, 16);
	}

	/**
	 * A null value is not stored.
	 */
	public void tag(String key, String value) {
		// A null key is skipped as well.
		if (key != null && value != null) {
			tags.put(key, value);
		}
	}

	/**
	 * The live map, not a copy; a caller's changes go straight into the span.
	 */
	public Map<String, String> tags() {
		return tags;
	}

	public void logEvent(String event) {
		logs.add(new Log(System.currentTimeMillis(), event));
	}

	public List<Log> logs() {
		// A read-only view that still shows events added after the call.
		return Collections.unmodifiableList(logs);
	}

	/**
	 * Ends the span once; later calls keep the first end.
	 */
	public synchronized void stop() {
		// The lock together with this check lets only the first call set timing. durationMicros is
		// written before end, so a reader that sees a non-zero end also sees the duration.
		if (end == 0) {
			// If begin lay in the future, for example 3 ms ahead, the difference is negative and
			// is held at 0.
			durationMicros = Math.max(0, (System.nanoTime() - startNanos) / 1000);
			end = System.currentTimeMillis();
		}
	}

	public boolean isRunning() {
		return end == 0;
	}

	/**
	 * Milliseconds from begin to the end, or to now while running.
	 */
	public int getCost() {
		// Uses the wall clock, so a clock change while running moves the cost; the micro durations
		// use nanoTime and do not move.
		return (int) ((end == 0 ? System.currentTimeMillis() : end) - begin);
	}

	/**
	 * Microseconds from begin to the end, or to now while running.
	 */
	public long getAccumulatedMicros() {
		// While running the value grows with each call; after stop it stays at the stored
		// duration.
		return end == 0 ? Math.max(0, (System.nanoTime() - startNanos) / 1000) : durationMicros;
	}

	/**
	 * Microseconds from begin to stop; 0 while running.
	 */
	public long getDurationMicros() {
		return durationMicros;
	}

	public long getBegin() {
		return begin;
	}

	public long getEnd() {
		return end;
	}

	public String getName() {
		return name;
	}

	/**
	 * Ids are 64 bits, so the high part is always 0.
	 */
	public long getTraceIdHigh() {
		return 0L;
	}

	public long getTraceId() {
		return traceId;
	}

	public String traceIdString() {
		return idToHex(traceId);
	}

	public long getSpanId() {
		return spanId;
	}

	/**
	 * The list itself, shared with the builder that made the span.
	 */
	public List<Long> getParents() {
		return parents;
	}

	public String getProcessId() {
		return processId;
	}

	/**
	 * No span of this tree is built as a remote one.
	 */
	public boolean isRemote() {
		return false;
	}

	public boolean isExportable() {
		return exportable;
	}

	public boolean isCrossNode() {
		return crossNode;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public InnerSpan getSavedSpan() {
		return savedSpan;
	}

	public Map<String, String> getBaggage() {
		return baggage;
	}

	/**
	 * Only the two ids are compared, so a continuation made by the second constructor equals its
	 * source; SpanContextHolder.push uses this to avoid stacking the same span twice.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof InnerSpan)) {
			return false;
		}
		InnerSpan that = (InnerSpan) o;
		return traceId == that.traceId && spanId == that.spanId;
	}

	@Override
	public int hashCode() {
		// Built from the same two ids as equals, so equal spans hash alike.
		return Long.hashCode(traceId) * 31 + Long.hashCode(spanId);
	}

	@Override
	public String toString() {
		// Only the first parent is printed, and "null" when the list is empty.
		return "[Trace: " + idToHex(traceId) + ", Span: " + idToHex(spanId) + ", Parent: "
				+ (parents.isEmpty() ? "null" : idToHex(parents.get(0))) + ", exportable:" + exportable + "]";
	}

	/**
	 * Defaults: exportable true, crossNode false, no parent, no begin. A builder built twice hands
	 * the same parents list to both spans, while tags are copied for each.
	 */
	public static class SpanBuilder {
		private long begin;
		private String name;
		private long traceId;
		private long spanId;
		/**
		 * Sized for one parent; each parent call appends, and duplicates are kept.
		 */
		private final List<Long> parents = new ArrayList<>(1);
		private String processId;
		private boolean exportable = true;
		private boolean crossNode;
		private String instanceId;
		private InnerSpan savedSpan;
		private final Map<String, String> tags = new ConcurrentHashMap<>();
		/**
		 * Left null unless set, in which case the span makes its own empty map.
		 */
		private Map<String, String> baggage;

		public SpanBuilder begin(long begin) {
			this.begin = begin;
			return this;
		}

		public SpanBuilder name(String name) {
			this.name = name;
			return this;
		}

		public SpanBuilder traceId(long traceId) {
			this.traceId = traceId;
			return this;
		}

		public SpanBuilder spanId(long spanId) {
			this.spanId = spanId;
			return this;
		}

		public SpanBuilder parent(long parent) {
			this.parents.add(parent);
			return this;
		}

		public SpanBuilder processId(String processId) {
			this.processId = processId;
			return this;
		}

		public SpanBuilder exportable(boolean exportable) {
			this.exportable = exportable;
			return this;
		}

		public SpanBuilder isCrossNode(boolean crossNode) {
			this.crossNode = crossNode;
			return this;
		}

		public SpanBuilder instanceId(String instanceId) {
			this.instanceId = instanceId;
			return this;
		}

		public SpanBuilder savedSpan(InnerSpan savedSpan) {
			this.savedSpan = savedSpan;
			return this;
		}

		/**
		 * Null keys or values are dropped here, as in InnerSpan.tag.
		 */
		public SpanBuilder tag(String key, String value) {
			if (key != null && value != null) {
				this.tags.put(key, value);
			}
			return this;
		}

		public SpanBuilder baggage(Map<String, String> baggage) {
			this.baggage = baggage;
			return this;
		}

		public InnerSpan build() {
			return new InnerSpan(this);
		}
	}
}
