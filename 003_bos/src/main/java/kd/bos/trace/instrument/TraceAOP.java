/*
 * Base for method interceptors that wrap a call in a trace span: before opens a span and copies
 * the info's tags onto it, and after closes it. Both run only while Tracer.isTracing() holds, and
 * both decide through getTraceInfo. A method that is filtered out (non-public, excluded, or given
 * null by the subclass) therefore neither opens nor closes a span.
 */
package kd.bos.trace.instrument;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kd.bos.trace.Tracer;

public abstract class TraceAOP implements AOP {
	protected TraceInfo getTraceInfo(Method method, Object[] args) {
		if (!Modifier.isPublic(method.getModifiers())) {
			return null;
		}
		if (exclude(method.getName())) {
			return null;
		}
		return getTraceInfoImpl(method, args);
	}

	/**
	 * Hook for subclasses to skip methods by name; the default skips none.
	 */
	protected boolean exclude(String name) {
		return false;
	}

	protected abstract TraceInfo getTraceInfoImpl(Method method, Object[] args);

	public void before(Object proxy, Method method, Object[] args) {
		if (Tracer.isTracing()) {
			TraceInfo info = getTraceInfo(method, args);
			addTag(info);
		}
	}

	private void addTag(TraceInfo info) {
		if (info != null) {
			Tracer.create(info.type, info.spanName);
			if (info.tags != null) {
				for (Map.Entry<String, String> entry : info.tags.entrySet()) {
					Tracer.addTag(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * The info is recomputed here rather than kept from before. Opening and closing therefore stay
	 * paired only while getTraceInfoImpl gives the same answer for the same method.
	 */
	public void after(Object proxy, Method method, Object[] args, Object result) {
		if (Tracer.isTracing()) {
			TraceInfo info = getTraceInfo(method, args);
			if (info != null) {
				Tracer.close();
			}
		}
	}

	protected static class TraceInfo {
		private String spanName;
		private String type;
		private HashMap<String, String> tags;

		public void addTag(String key, String value) {
			if (tags == null) {
				tags = new HashMap<>();
			}
			tags.put(key, value);
		}

		public String getSpanName() {
			return spanName;
		}

		public void setSpanName(String spanName) {
			this.spanName = spanName;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public HashMap<String, String> getTags() {
			return tags;
		}

		public void setTags(HashMap<String, String> tags) {
			this.tags = tags;
		}
	}
}
