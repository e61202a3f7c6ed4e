/*
 * Rebuilds the caller's span from the B3-style RpcContext attachments that DubboSpanInjector
 * writes, so a provider can continue the caller's trace.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.rpc.RpcContext;

import java.util.Map;

import kd.bos.thread.ThreadTruck;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.SpanExtractor;
import kd.bos.util.StringUtils;

public class DubboSpanExtractor implements SpanExtractor<RpcContext> {

	@Override
	public InnerSpan joinTrace(RpcContext carrier) {
		Map<String, String> attachments = carrier.getAttachments();
		// No trace id means no incoming trace; callers get null and start a fresh span.
		if (!attachments.containsKey("X-B3-TraceId")) {
			return null;
		}
		// A sampled flag of "0" makes the rebuilt span non-exportable; any other value, or no
		// value, leaves the builder's default.
		boolean sampleSkip = "0".equals(attachments.get("X-B3-Sampled"));

		String traceIdStr = attachments.get("X-B3-TraceId");
		long traceId = InnerSpan.hexToId(traceIdStr);
		long spanId = InnerSpan.hexToId(attachments.get("X-B3-SpanId"));

		String spanName = attachments.get("X-Span-Name");
		String processId = attachments.get("X-Process-Id");
		String peerService = attachments.get("service");

		// Keeps the raw hex trace id in ThreadTruck for later code on this thread.
		ThreadTruck.put("apm.traceid.string", traceIdStr);
		InnerSpan.SpanBuilder builder = InnerSpan.builder().traceId(traceId).spanId(spanId);
		if (StringUtils.isNotEmpty(processId)) {
			builder.processId(processId);
		}
		if (StringUtils.isNotEmpty(spanName)) {
			builder.name(spanName);
		}
		if (StringUtils.isNotEmpty(peerService)) {
			builder.tag("service", peerService);
		}
		String parentId = attachments.get("X-B3-ParentSpanId");
		// The parent id is converted only when present, and the optional text fields are applied
		// only when non-empty.
		if (parentId != null) {
			builder.parent(InnerSpan.hexToId(parentId));
		}
		
		String clientInstanceId = attachments.get("clientInstanceId");
		if (StringUtils.isNotEmpty(clientInstanceId)) {
			builder.instanceId(clientInstanceId);
		}

		if (sampleSkip) {
			builder.exportable(false);
		}

		return builder.build();
	}

}
