/*
 * Wraps each outgoing Dubbo call in a client span. invoke builds a span name from the local IP,
 * the method, the target service and operation, and the group. With full tracing it opens the span
 * and copies its ids into the RpcContext attachments through DubboSpanInjector, so the provider
 * can read them. It then adds topology and API-call tags, and in finally logs the client-receive
 * event and closes the span.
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

import kd.bos.govern.GovernConfigs;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

@Activate(group = {"consumer"}, order = -9000)
public class ConsumerSpanFilter implements Filter {

	private static final String SPAN_SERVICE_TAG_NAME = "RpcServiceName";

	private SpanInjector<RpcContext> spanInjector;
	private String ip = NetAddressUtils.getLocalIpAddress();

	public ConsumerSpanFilter() {
		super();
		this.spanInjector = new DubboSpanInjector();
	}

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		// 在开启链路追踪、拓扑、接口调用统计或熔断时需要拼装服务名称
		boolean isTraceDubbo = TraceConfig.isTraceEnable() || GovernConfigs.getTopologyEnable() || GovernConfigs.getApicallEnable()
				|| GovernConfigs.getBreakerEnable();
		// Stays null when no span is opened, for example when only the breaker flag is on, so
		// finally has nothing to close.
		TraceSpan traceSpan = null;
		try {
			if (isTraceDubbo) {
				URL url = invoker.getUrl();
				Object[] arguments = invocation.getArguments();
				String spanName = "consumer(" + ip + ")" + invocation.getMethodName();
				StringBuilder serviceNameBuild = new StringBuilder(spanName);
				String appId = null;
				String serviceName = null;
				String methodName = null;
				// Name parts come from the arguments only when there are three or four of them;
				// e.g. arguments (x, "Svc", "op", y) with group "app" give
				// "consumer(<ip>)m[Svc.op]/app" for method m.
				if (null != arguments && arguments.length >= 3) {
					appId = url.getParameter("group");
					//三个参数时第一个参数为服务名称，第二个是操作名称
					//四个参数时第二参数为服务名称，第三个是操作名称
					if (arguments.length == 3 && arguments[0] instanceof String && arguments[1] instanceof String) {
						serviceName = String.valueOf(arguments[0]);
						methodName = String.valueOf(arguments[1]);
					} else if (arguments.length == 4 && (arguments[1] instanceof String && arguments[2] instanceof String)) {
						serviceName = String.valueOf(arguments[1]);
						methodName = String.valueOf(arguments[2]);
					}
					//批量接口使用InnerThreadTruck
					if("batchInvokeAction".equals(methodName)){
						methodName = (String) ThreadTruck.get("batchInvokeAction");
						RpcContext.getContext().getAttachments().put("batchInvokeAction", methodName);
					}
					serviceNameBuild.append("[").append(serviceName).append(".").append(methodName).append("]");
					if (StringUtils.isNotEmpty(appId)) {
						serviceNameBuild.append("/").append(appId);
					}
				}

				if (TraceConfig.isTraceEnable()) {
					ThreadTruck.put("trace.dubbo.url", url.toFullString());
					traceSpan = Tracer.create("RpcRequest", serviceNameBuild.toString(), true);
					// 这个tag用于辅助展示
					traceSpan.addTag(SPAN_SERVICE_TAG_NAME, getServiceName(invoker), true);
					spanInjector.inject(traceSpan.getInnerSpan(), RpcContext.getContext());
					traceSpan.logEvent("cs");
				} else if(GovernConfigs.getTopologyEnable() || GovernConfigs.getApicallEnable()){
					traceSpan = Tracer.create("RpcRequest", spanName,true);
				}
				if(traceSpan != null){
					// Shadows the field: here ip is the remote host from the URL, used to look up
					// the peer's app name.
					String ip = url.getIp();
					String destInstance = ServiceInfoFactory.get().getInstanceIdByIp(url.getIp());
					// API-call tags need both names, so they are set only when the arguments
					// matched one of the two shapes.
					if(serviceName != null && methodName != null){
						APICallTagInject.setMserviceTag(traceSpan.getInnerSpan(), this.ip, url.getAddress(), "dubbo", serviceName,methodName, appId, destInstance);
					}
					TopologyTagInject.setMserviceTag(traceSpan.getInnerSpan(), ServiceInfoFactory.get().getAppNameByIp(ip), url.getProtocol(),destInstance, url.getParameter("group"));
				}
			}
			Result result = invoker.invoke(invocation);
			return result;
		} finally {
			// Runs even when invoke throws, so every opened span gets its client-receive event and
			// is closed.
			if (traceSpan != null) {
				traceSpan.logEvent("cr");
				traceSpan.close();
			}
		}
	}

	// Returns the simple interface name, e.g. "a.b.FooService" gives "FooService"; with no dot,
	// lastIndexOf gives -1 and the whole value is returned.
	private String getServiceName(Invoker<?> invoker) {
		String type = invoker.getUrl().getParameter("interface");
		return type.substring(type.lastIndexOf(".") + 1);
	}

}
