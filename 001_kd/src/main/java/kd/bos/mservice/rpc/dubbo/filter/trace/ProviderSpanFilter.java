/*
 * Opens a server span for each incoming Dubbo call when both the Dubbo and the global trace flags
 * are on. invoke rebuilds the caller's span with DubboSpanExtractor and creates a child span named
 * from the local IP, the method and the arguments. It injects that child back into the RpcContext
 * attachments and, after the call, tags it with the request id. In finally it logs server-send and
 * closes the child.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Map;

import kd.bos.service.DispatchService;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.trace.sampler.NeverSampler;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

@Activate(group = {"provider"}, order = -7000)
public class ProviderSpanFilter implements Filter {

    private DubboSpanExtractor spanExtractor;
    private SpanInjector<RpcContext> spanInjector;
    private String ip = NetAddressUtils.getLocalIpAddress();

    public ProviderSpanFilter() {
        super();
        this.spanExtractor = new DubboSpanExtractor();
        spanInjector = new DubboSpanInjector();
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // Unlike the consumer, the topology and API-call flags play no part here.
        boolean isTraceDubbo = DubboTraceProperties.isTraceEnable() && TraceConfig.isTraceEnable();

        InnerTracer tracer = null;
        InnerSpan parentSpan = null;
        InnerSpan childSpan = null;
        try {
            // The tracer is fetched even with tracing off; it is used only when a child span
            // exists.
            tracer = InnerFactory.getTracer();

            if (isTraceDubbo) {
                Map<String, String> attachments = RpcContext.getContext().getAttachments();
                parentSpan = spanExtractor.joinTrace(RpcContext.getContext());
                boolean skip = "0".equals(attachments.get("X-B3-Sampled"));

                String spanName = "provider(" + ip + ")" + invocation.getMethodName();
                Object[] arguments = invocation.getArguments();
                StringBuilder serviceNameBuild = new StringBuilder(spanName);
                // For any length from three up, argument 1 is taken as the service and argument 2
                // as the operation, without type checks; e.g. (x, "Svc", "op") gives
                // "provider(<ip>)m[Svc.op]" for method m.
                if (null != arguments && arguments.length >= 3) {
                    URL url = invoker.getUrl();
                    String appId = url.getParameter("group");
                    String serviceName = String.valueOf(arguments[1]);
                    String methodName = String.valueOf(arguments[2]);
                    //批量接口从attachments中获取实际操作名称
                    if("batchInvokeAction".equals(methodName)){
                        methodName = attachments.get("batchInvokeAction");
                    }
                    serviceNameBuild.append("[").append(serviceName).append(".").append(methodName).append("]");
                    if (StringUtils.isNotEmpty(appId)) {
                        serviceNameBuild.append("/").append(appId);
                    }
                }

                // With a caller span, the child is created under it and the server-receive event
                // is logged on the caller's span.
                if (parentSpan != null) {
                    childSpan = tracer.createSpan(serviceNameBuild.toString(), parentSpan, true);
                    parentSpan.logEvent("sr");
                } else {
                    // A caller that sent sampled "0" but no trace id still gets a span, built with
                    // NeverSampler and the short name; otherwise a new root span gets the full
                    // name.
                    if (skip) {
                        childSpan = tracer.createSpan(spanName, NeverSampler.INSTANCE);
                    } else {
                        childSpan = tracer.createSpan(serviceNameBuild.toString(), true);
                    }
                    childSpan.logEvent("sr");
                }
                // 辅助信息
                childSpan.tag("service", getServiceName(invoker));
                // Overwrites the incoming trace attachments with the child's ids.
                spanInjector.inject(childSpan, RpcContext.getContext());
            }

            Result result = invoker.invoke(invocation);

            // The request id is recorded on the child span and then removed from the invocation's
            // attachments.
            String reqid = invocation.getAttachment("RPC.RequestId");
            if (reqid != null && childSpan != null) {
                childSpan.tag("RPC.RequestId", reqid);
                invocation.getAttachments().remove("RPC.RequestId");
            }
            return result;
        } finally {
            // The caller's span is stopped before the child is closed through the tracer; this
            // runs even if the call throws.
            if (isTraceDubbo) {
                if (parentSpan != null) {
                    parentSpan.logEvent("ss");
                    parentSpan.stop();
                } else if (childSpan != null) {
                    childSpan.logEvent("ss");
                }
                if (childSpan != null) {
                    tracer.close(childSpan);
                }
            }
        }
    }

    // DispatchService is reported as "RpcService"; any other interface is reported by its simple
    // name.
    private String getServiceName(Invoker<?> invoker) {
        String type = invoker.getUrl().getParameter("interface");
        if (DispatchService.class.getName().equals(type)) {
            return "RpcService";
        }
        return type.substring(type.lastIndexOf(".") + 1);
    }

}
