/*
 * Writes a span's trace id, span id, name, sampled flag, service tag, first parent and process id
 * into the RpcContext attachments, under the keys DubboSpanExtractor reads.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.rpc.RpcContext;

import java.util.Map;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.SpanInjector;

public class DubboSpanInjector implements SpanInjector<RpcContext> {

	@Override
	public void inject(InnerSpan span, RpcContext carrier) {
		Map<String, String> attachments = carrier.getAttachments();
		long traceId = span.getTraceId();
		// Zero ids are not written, so the extractor finds no trace id and returns null.
		if (traceId != 0) {
			attachments.put("X-B3-TraceId", InnerSpan.idToHex(traceId));
		}

		long spanId = span.getSpanId();
		if (spanId != 0) {
			attachments.put("X-B3-SpanId", InnerSpan.idToHex(spanId));
		}
		attachments.put("X-Span-Name", span.getName());
		// 主要用于告诉Provider是否需要导出
		attachments.put("X-B3-Sampled", span.isExportable() ? "1" : "0");
		attachments.put("service", span.tags().get("service"));

		Long parent = null;
		// Only the first parent is sent, and a zero parent is skipped.
		if (span.getParents().size() > 0) {
			parent = span.getParents().get(0);
		}
		if (parent != null && parent != 0) {
			attachments.put("X-B3-ParentSpanId", InnerSpan.idToHex(parent));
		}
		attachments.put("X-Process-Id", span.getProcessId());
	}

}
