/*
 * Wraps one traced operation as a node in a per-thread stack of spans. Construction pushes the new
 * span onto a ThreadLocal and keeps the previous top as its parent, and close pops it back off. A
 * span either carries an inner span from the inner tracer, which close finishes, or is empty. An
 * empty span may instead carry a govern span, which close hands to the topology and API-call
 * reporters. On close, each span records its cost in its parent's per-type, per-name cost map, and
 * adds its elapsed time to the thread's TraceStatistics unless an ancestor has the same type.
 * Spans must close in reverse order of creation to keep the stack consistent.
 */
package kd.bos.trace.tracer;

import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.reporter.apicall.APICallReporterProvider;
import kd.bos.trace.reporter.topology.TopologyReporterProvider;
import kd.bos.util.LRUCacheMap;

/**
 * TraceSpan的实现
 */
public class TraceSpanImpl implements TraceSpan {

	private final static InnerSpanReporter topologyReporter = TopologyReporterProvider.getInstance();
	private final static InnerSpanReporter apiCallReporter = APICallReporterProvider.getInstance();

	private static ThreadLocal<TraceSpanImpl> tl = new ThreadLocal<TraceSpanImpl>();

	private final long startTimestap;

	/**
	 * 父span
	 */
	private TraceSpanImpl parent = null;

	private InnerSpan span;

	/**
	 * 治理用途的span
	 */
	private InnerSpan governSpan;

	private String type;

	private String name;

	/**
	 * 子节点耗时，外层按子节点类型，内层按子节点名称记录耗时
	 */
	private LRUCacheMap<String, LRUCacheMap<String, Integer>> treeCostMap = new LRUCacheMap<String, LRUCacheMap<String, Integer>>(
			8);

	/**
	 * Both public creation paths go through this push, so every new TraceSpanImpl becomes the
	 * thread's current span.
	 */
	private TraceSpanImpl() {
		parent = tl.get();
		tl.set(this);
		startTimestap = System.currentTimeMillis();
	}

	public TraceSpanImpl(String type, String name, boolean isCrossNode) {
		this();
		this.type = type;
		this.name = name;
		// An inner span is always created on this path and tagged with the type as "service". It
		// also gets userName from the thread's rcinfo map and appId from the operation context,
		// when these are present.
		span = TracerImpl.getInnerTracer().createSpan(name, isCrossNode);
		span.tag("service", type);
		// 添加用户和应用信息
		Object rcInfo = ThreadTruck.get("rcinfo");
		OperationContext operationContext = OperationContext.get();
		if (rcInfo instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, String> rcInfoMap = (Map<String, String>) rcInfo;
			this.span.tag("userName", rcInfoMap.get("userName"));
		}
		if (operationContext != null) {
			this.span.tag("appId", operationContext.getAppId());
		}
	}

	/**
	 * 创建一个空的span，不包含内部span
	 * 
	 * @param type
	 * @param name
	 * @return
	 */
	public static TraceSpanImpl createEmpty(String type, String name) {
		TraceSpanImpl span = new TraceSpanImpl();
		span.type = type;
		span.name = name;
		return span;
	}

	public static TraceSpanImpl getCurrent() {
		return tl.get();
	}

	@Override
	public InnerSpan getInnerSpan() {
		return this.span;
	}

	public InnerSpan getGovernSpan() {
		return governSpan;
	}

	public void setGovernSpan(InnerSpan governSpan) {
		this.governSpan = governSpan;
	}

	@Override
	public void close() {
		if (span != null) {
			// Only a root inner span, one with no parents, is tagged with the cluster name.
			if (span.getParents() == null || span.getParents().isEmpty()) {
				span.tag("clusterName", Instance.getClusterName());
			}
			// When the system property trace.stack.enable is true, a span costing more than
			// trace.stack.timefilter milliseconds (default 1000) gets a forced stacktrace tag.
			if (Boolean.getBoolean("trace.stack.enable")
					&& span.getCost() > Integer.parseInt(System.getProperty("trace.stack.timefilter", "1000"))) {
				addTag("stacktrace", getStackTrace(), true);
			}
			TracerImpl.getInnerTracer().close(span);
		} else if (governSpan != null) {
			topologyReporter.report(governSpan);
			apiCallReporter.report(governSpan);
		}
		if (parent != null) {
			// The inner map is created with capacity 8. A later child with the same type and name
			// overwrites the earlier cost.
			LRUCacheMap<String, Integer> nameCostMap = parent.treeCostMap.computeIfAbsent(type,
					n -> new LRUCacheMap<String, Integer>(8));
			nameCostMap.put(name, this.getCost());
		}
		// 查询父结点是否有相同的类型
		TraceSpanImpl p = parent;
		boolean hasSameTypeInParents = false;
		// Example: in WebRequest > Rpc > Rpc, the innermost Rpc finds an Rpc ancestor and is not
		// counted, so nested time of the same type is counted once.
		while (p != null) {
			if (this.type.equals(p.type)) {
				hasSameTypeInParents = true;
				break;
			}
			p = p.parent;
		}
		// The parent is restored before the statistics step, so the outer span is current again by
		// the time close returns.
		tl.set(parent);
		// 只统计父节点没有相同类型的span
		if (!hasSameTypeInParents) {
			TraceStatistics.statistic(this.type, System.currentTimeMillis() - startTimestap);
		}
	}

	public LRUCacheMap<String, LRUCacheMap<String, Integer>> getTreeCostMap() {
		return treeCostMap;
	}

	private String getStackTrace() {
		StringBuilder sb = new StringBuilder();
		Exception e = new Exception();
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		// Frames 0 and 1, this method and close, are skipped, and at most the first 50 frames are
		// read, so up to 48 lines are appended.
		int size = stackTraceElements.length > 50 ? 50 : stackTraceElements.length;
		for (int i = 2; i < size; i++) {
			sb.append("\tat ").append(stackTraceElements[i]);
		}
		return sb.toString();
	}

	@Override
	public TraceSpan addTag(String key, String value, boolean force) {
		// Tags reach the inner span only if it exists and either force is set or TraceConfig
		// enables the key for this type. Empty spans drop them without notice.
		if (span != null && (force || TraceConfig.isTagEnable(type, key))) {
			span.tag(key, value);
		}
		return this;
	}

	@Override
	public TraceSpan addCustomStatistics(String key, long value) {
		TraceStatistics.statisticCustomItem(type, key, value);
		return this;
	}

	@Override
	public TraceSpan logEvent(String event) {
		if (span != null && TraceConfig.isEventEnable(type, event)) {
			span.logEvent(event);
		}
		return this;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getCost() {
		// Empty spans measure wall time since construction, while others report the inner span's
		// own cost.
		return span == null ? (int) (System.currentTimeMillis() - startTimestap) : span.getCost();
	}

	@Override
	public void methodInstrumentForThreaddump() {

	}
 
	@Override
	public long getStartTime() {
		return startTimestap;
	}

}
