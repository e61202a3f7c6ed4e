/*
 * Builds the trace info for each intercepted method, using the method's name as the span name and
 * the type fixed at construction.
 */
package kd.bos.trace.instrument;

import java.lang.reflect.Method;

public class DefaultAOP extends TraceAOP {

	private String type;

	public DefaultAOP(String type) {

		this.type = type;
	}

	@Override
	protected TraceInfo getTraceInfoImpl(Method method, Object[] args) {

		TraceInfo traceInfo = new TraceInfo();
		traceInfo.setSpanName(method.getName());
		traceInfo.setType(type);
		return traceInfo;
	}

}
