/*
 * Static entry point for tracing. create decides whether a call gets a real TraceSpanImpl or an
 * empty one, and the tag and event helpers act on the thread's current span. It also keeps a map
 * of MemSpan entries per thread id for method instrumentation. That map is pruned whenever
 * ThreadEndClear reports the set of live thread ids, and a thread's entry is cleared on its first
 * use of instrumentCleanup.
 */
package kd.bos.trace.tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.MemSpan;
import kd.bos.util.StringUtils;

/**
 * Tracer的实现，该实现提供外部调用的API
 */
public class TracerImpl {

	private static InnerTracer innerTracer = createInnerTracer();
	private static Map<Long, Map<MemSpan, Long>> methodInstrument = new ConcurrentHashMap<>();
	static {
		// The listener collects the ids missing from the given set first and removes them
		// afterwards, rather than removing entries during forEach.
		ThreadEndClear.addListener((threadidSet) -> {
			List<Long> remove = new ArrayList<>();
			methodInstrument.forEach((k, v) -> {
				if (!threadidSet.contains(k)) {
					remove.add(k);
				}
			});
			remove.forEach(k -> {
				methodInstrument.remove(k);
			});
		});
	}
	/**
	 * initialValue runs once per thread, on that thread's first get. It clears any map left under
	 * the same id, since thread ids may be reused, and returns an AutoCloseable that removes the
	 * entry.
	 */
	private static ThreadLocal<AutoCloseable> instrumentCleanup = new ThreadLocal<AutoCloseable>() {
		@Override
		protected AutoCloseable initialValue() {
			Long t = Thread.currentThread().getId();
			Map<MemSpan, Long> instrumentMap = methodInstrument.get(t);
			if (null != instrumentMap) {
				instrumentMap.clear();
			}
			return () -> methodInstrument.remove(t);
		}
	};

	private static InnerTracer createInnerTracer() {
		return InnerFactory.getTracer();
	}

	static InnerTracer getInnerTracer() {
		return innerTracer;
	}

	public static TraceSpan getCurrent() {
		return TraceSpanImpl.getCurrent();
	}

	public static void close() {
		TraceSpan span = TraceSpanImpl.getCurrent();
		if (span != null) {
			span.close();
		}
	}
	
	/**
	 * 判断是否正在进行跟踪
	 * 
	 * @return
	 */
	public static boolean isTracing() {
		return innerTracer.isTracing();
	}
	

	public static TraceSpanImpl create(String type, String name, boolean isCrossNode) {
		// A real span needs tracing enabled and either a cross-node call or an enabled type and
		// name. Even then, when no trace is active, only exported types get a real span.
		if (TraceConfig.isTraceEnable() && (isCrossNode || (TraceConfig.isTypeEnable(type) && TraceConfig.isSpanEnable(type, name)))) {
			if (!isTracing() && !isExport(type)) {
				return TraceSpanImpl.createEmpty(type, name);
			}
			return new TraceSpanImpl(type, name, isCrossNode);
		} else {
			return TraceSpanImpl.createEmpty(type, name);
		}
	}
	
	private static boolean isExport(String type) {
		String property = System.getProperty("gov.trace.reporter.types");
		if (StringUtils.isNotEmpty(property)) {
			String[] split = property.split(",");
			for (String name : split) {
				if (name.equals(type)) {
					return true;
				}
			}
		}
		// Exported types come from the comma-separated system property gov.trace.reporter.types
		// plus five built-in names. With "WebRequest,Foo", Foo is exported too. Entries are not
		// trimmed, so " Foo" would not match.
		return "WebRequest".equals(type) || "MQConsumer".equals(type) || "ThreadPool".equals(type) || "RpcRequest".equals(type) || "scheduleRequest".equals(type);
	}

	public static void addTag(String key, String value) {
		addTag(key, value, false);
	}
	
	public static void addTag(String key, String value, boolean force) {
		TraceSpan span = TraceSpanImpl.getCurrent();
		if (span != null) {
			span.addTag(key, value, force);
		}
	}

	public static void logEvent(String event) {
		TraceSpan span = TraceSpanImpl.getCurrent();
		if (span != null) {
			span.logEvent(event);
		}
	}

	public static Map<MemSpan, Long> getInstrumentMap() {
		Long t = Thread.currentThread().getId();
		Map<MemSpan, Long> instrumentMap = methodInstrument.computeIfAbsent(t, key -> {
			return new HashMap<>(2);
		});
		instrumentCleanup.get();

		// Once the map holds four or more entries, the next call empties it before returning it.
		if (instrumentMap.size() > 3) {
			instrumentMap.clear();
		}

		return instrumentMap;
	}

	/**
	 * Returns null for a thread that never called getInstrumentMap or whose entry was pruned.
	 */
	public static Map<MemSpan, Long> getInstrumentMap(Thread t) {
		return methodInstrument.get(t.getId());
	}

}
