/*
 * A test provider whose answers show what arrived from the caller: the side that answered, tenant,
 * account, whether the thread is managed, and the trace.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.rpc.RpcContext;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.response.ResponseHeader;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;

public class EchoServiceImpl implements EchoService {

	@Override
	public String echo(String text) {
		RequestContext rc = RequestContext.get();
		// isProviderSide tells remote from local, as in hi|remote|t1; a missing request context
		// gives null for the tenant.
		return text + "|" + (RpcContext.getContext().isProviderSide() ? "remote" : "local") + "|"
				+ (rc == null ? null : rc.getTenantId());
	}

	@Override
	public String probe() {
		// Sets an error code in the response header so the caller can check that it travels back.
		ResponseHeader.get().error(new ErrorCode("probe.code", "probe"));
		InnerSpan span = InnerFactory.getTracer().getCurrentSpan();
		return RequestContext.get().getAccountId() + "|" + ManagedThreadFeature.isManaged() + "|"
				+ (span == null ? null : InnerSpan.idToHex(span.getTraceId()));
	}

	@Override
	public void fail(String message) {
		throw new KDException(new ErrorCode("echo.fail", "%s"), message);
	}
}
