/*
 * Carries the caller's request state across a Dubbo call in both directions. On the consumer side,
 * the thread's RequestContext, transaction context, route map and codec type are packed into a
 * KDInvokeContext and attached to the invocation. After the call, the header and transaction
 * context returned by the provider are merged back into the thread. On the provider side, that
 * context is taken off the invocation and restored onto the worker thread before the service runs.
 * Afterwards the status, header and transaction context are written back into it, a slow call is
 * logged, and a fixed chain of cleanups clears the thread.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcResult;

import java.util.Arrays;
import java.util.Map;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.redis.CacheLimiter;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.DBLimiter;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.debug.DebugInfo;
import kd.bos.instance.Instance;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.mservice.rpc.dubbo.debug.DubboDebugUtil;
import kd.bos.mservice.rpc.dubbo.rpc.RequestStatus;
import kd.bos.mservice.rpc.dubbo.rpc.ResultWrapper;
import kd.bos.response.ResponseHeader;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.util.resource.Resources;

/**
 * 在 Consumer 与 Provider 两端传递请求上下文（KDInvokeContext）的过滤器。<br>
 * Consumer：封装上下文并设置到 invocation 上，调用后合并返回的 header 与事务上下文。<br>
 * Provider：从 invocation 中取出上下文并设置到当前线程，调用后将状态和 header 写回上下文。
 */
@Activate(group = {"provider", "consumer"}, order = 1000, before = "exception")
public class RequestContextFilter implements Filter {
    // Audit key shared by both sides; the side, interface and method name are passed as its
    // arguments.
    private static final String AUDIT_NAME = "dubbo_cost";
    public static final String CLIENT_INSTANCE_ID = "clientInstanceId";
    // ThreadTruck key holding the consumer context only while the remote call is in flight.
    public static final String CONSUMER_KDINVOKECONTEXT_KEY = "CONSUMER_KDINVOKECONTEXT_KEY";
    // ThreadTruck key read on the provider only when the invocation itself carries no context.
    public static final String PROVIDER_KDINVOKECONTEXT_KEY = "PROVIDER_KDINVOKECONTEXT_KEY";

    //用于设置编码的序列化类型
    public static final String DATACODEC_TYPE_KEY = "DATACODEC_TYPE_KEY";

    // System property; when it is absent, parameters are logged; any value other than "true"
    // (case-insensitive) turns them off.
    private static final String KEY_LOGPARAMS_ENABLE = "SlowLogger.rpc.params.enable";

    @Override
    public Result invoke(final Invoker<?> invoker, final Invocation invocation) throws RpcException {
        // The side is taken from the current thread's RpcContext, so the same filter instance
        // serves both roles.
        if (RpcContext.getContext().isConsumerSide()) {
            return this.invokeConsumerSide(invoker, invocation);
        }
        return this.invokeProviderSide(invoker, invocation);
    }

    /**
     * dubbo调用前，设置好请求的上下文信息
     */
    private Result invokeConsumerSide(final Invoker<?> invoker, final Invocation invocation) {
        try {
            // 设置上下文
            KDInvokeContext ctx = this.setupConsumerSideContext(invocation);
            // Removed in the finally block so a later call on the same thread cannot see this
            // context.
            ThreadTruck.put(CONSUMER_KDINVOKECONTEXT_KEY, ctx);
            try (Auditable audit = Audit.audit(AUDIT_NAME, new Object[] {"consumer", invocation.getAttachment("interface"), invocation.getMethodName()})) {
                final Result result = invoker.invoke(invocation);
                // Only a DecodeableRpcResult carries the provider's returned context; any other
                // result is wrapped without merging.
                if (result instanceof DecodeableRpcResult) {
                    KDInvokeContext invokeContext = (((DecodeableRpcResult) result).getInvokeContext());
                    // 合并返回的header信息
                    ResponseHeader resHeader = invokeContext.getResHeader();
                    KdtxRequestContext krc = invokeContext.getKdtxRequestContext();
                    // Replaces the thread's transaction context with the one the provider sent
                    // back, so changes made remotely are seen by the caller.
                    KdtxRequestContext.set(krc);
                    ResponseHeaderManage.merge(resHeader);
                }
                return new ResultWrapper(result, ctx);
            }
        } finally {
            // Runs even when the call fails: it detaches the context from the invocation and
            // copies its callerHasTransaction flag into TX.
            this.takeContext(invocation);
            ThreadTruck.remove(CONSUMER_KDINVOKECONTEXT_KEY);
        }
    }

    /**
     * 封装RequestContext、KdtxRequestContext等上下文
     */
    private KDInvokeContext setupConsumerSideContext(final Invocation invocation) throws RpcException {
        KDInvokeContext ctx = new KDInvokeContext();
        // May be null when nothing put a codec type into ThreadTruck.
        ctx.setDataCodecType((String)ThreadTruck.get(DATACODEC_TYPE_KEY));
        ctx.setRequestContext(RequestContext.get());
        ctx.setKdtxRequestContext(KdtxRequestContext.get());
        // 无请求上下文环境情况下，是不允许进行rpc调用的
        if (ctx.getRequestContext() == null) {
            // Thrown before anything is attached to the invocation, so a failed setup leaves the
            // invocation untouched.
            throw new RpcException(Resources.getString("无请求上下文(未登录)，不允许调用微服务。", "RequestContextFilter_0", "bos-dubboservice", new Object[0]));
        }
        // True when the current propagation takes part in a transaction, or when this thread was
        // itself called by a caller that had one, so the flag survives a chain of calls.
        ctx.setCallerHasTransaction(TX.getPropagation() != Propagation.NOT_SUPPORTED || TX.__isCrossCallerHasTransaction());
        Map<String, String> routeMap = CustomRouteMap.getRouteMap();
        // An empty map is not sent; the provider then sees null and restores no routes.
        if (!routeMap.isEmpty()) {
            ctx.setEntityDBRouteMap(routeMap);
        }
        // 设置到invocation上
        ((RpcInvocation)invocation).setInvokeContext(ctx);
        ((RpcInvocation)invocation).setAttachment(CLIENT_INSTANCE_ID, Instance.getInstanceId());
        return ctx;
    }

    /**
     * 从请求中将上下文取出，并转移到当前线程上
     */
    private KDInvokeContext takeContext(final Invocation invocation) {
        // Both sides rely on the invocation being Dubbo's RpcInvocation.
        KDInvokeContext ctx = ((RpcInvocation)invocation).getInvokeContext();
        if (ctx != null) {
            // On the provider this lets nested consumer calls made by the service report that
            // their original caller had a transaction.
            TX.__setCrossCallerHasTransaction(ctx.isCallerHasTransaction());
            ((RpcInvocation)invocation).setInvokeContext(null);
            return ctx;
        }
        return null;
    }

    // Requires a non-null ctx with a non-null RequestContext, because rc is dereferenced for debug
    // info, binding and the trace id.
    private void setupProviderSideContext(KDInvokeContext ctx) {
        final RequestContext rc = ctx.getRequestContext();
        RequestContext.set(rc);
        KdtxRequestContext kdtxRequestContext = ctx.getKdtxRequestContext();
        KdtxRequestContext.set(kdtxRequestContext);
        // 设置 debugInfo
        DebugInfo.setupThreadDebug(rc.getDebugInfo());

        // 如果有调用方(consumer) 自定义的路由map，需要在provider端set回去
        Map<String, String> routeMap = ctx.getEntityDBRouteMap();
        if (routeMap != null) {
            for (Map.Entry<String, String> entity : routeMap.entrySet()) {
                // Each consumer route entry is re-registered on the provider thread one by one.
                CustomRouteMap.setDBRouteKey(entity.getKey(), entity.getValue());
            }
        }
        // 将请求上下文绑定到当前线程
        RequestContextThreadBinder.bind(rc);
        // 设置 traceId
        TraceIdUtil.setCurrentTraceId(rc.getTraceId());
        // 设置线程名
        SetThreadName.convertDubboToRpcServer();
    }

    /**
     * provider端：还原上下文后执行调用，并在结束时清理线程上的状态
     */
    private Result invokeProviderSide(final Invoker<?> invoker, final Invocation invocation) {
        RpcInvocation rpcInvocation = ((RpcInvocation)invocation);
        // Fallback: a context placed in ThreadTruck under the provider key is used instead; it may
        // still be null.
        if (rpcInvocation.getInvokeContext() == null) {
            KDInvokeContext ctx = (KDInvokeContext)ThreadTruck.get(PROVIDER_KDINVOKECONTEXT_KEY);
            rpcInvocation.setInvokeContext(ctx);
        }
        KDInvokeContext ctx = this.takeContext(invocation);
        // 记录调用的 group
        RequestStatus.requestApp(invoker.getUrl().getParameter("group"));

        try {
            // The second lambda only builds a description such as "Iface.method(args)" for the
            // debug utility.
            return DubboDebugUtil.invoke(ctx, () -> {
                int invokerCostTime = 0;
                String traceId = "";
                // With no context, no thread state is restored and traceId stays empty.
                if (ctx != null) {
                    traceId = ctx.getRequestContext().getTraceId();
                    this.setupProviderSideContext(ctx);
                }
                try {
                    try (Auditable audit = Audit.audit(AUDIT_NAME,
                        new Object[] {"provider", invocation.getAttachment("interface"), invocation.getMethodName()})) {
                        final long startInvokeTime = System.currentTimeMillis();
                        final Result result = invoker.invoke(invocation);
                        // Truncated to int milliseconds; it stays 0 when invoke throws.
                        invokerCostTime = (int)(System.currentTimeMillis() - startInvokeTime);
                        // A call without a context (from a client outside the platform) gets
                        // none back.
                        if (ctx == null) {
                            return result;
                        }
                        // 设置状态和header
                        MserviceStatus servicestatus = MserviceStatusManger.getMserviceStatus();
                        // Read after the service has run, so it reflects the provider's own
                        // execution.
                        ctx.setStatus(servicestatus);
                        final ResponseHeader resHeader = ResponseHeader.get();
                        // An empty header is not sent back.
                        if (!resHeader.isEmpty()) {
                            ctx.setResHeader(resHeader);
                        }
                        // Read again because the service may have changed the transaction context
                        // during the call.
                        ctx.setKdtxRequestContext(KdtxRequestContext.get());
                        return new ResultWrapper(result, ctx);
                    }
                } finally {
                    // In finally so the slow-call check also runs when the service throws.
                    staticSlowLog(invokerCostTime, invocation, ctx == null ? null : ctx.getRequestContext().getClientUrl(), traceId);
                }
            }, () -> {
                return invoker.getInterface().getName() + "." + invocation.getMethodName() + "("
                    + DebugUtil.argumentsInfo(invocation.getArguments()) + ")";
            });
        } catch (Exception | Error t) {
            // Both Exception and Error are recorded on TX before being wrapped, so the caller
            // receives an RpcException either way.
            TX.setResponseException(t);
            // 异常情况下不返回客户端RequestContext
            throw new RpcException(t);
        } finally {
            try {
                // Nested try/finally blocks make each cleanup run even if an earlier one throws;
                // clearing the RequestContext always comes last.
                TX.checkLeak();
            } finally {
                CacheLimiter.end();
                DBLimiter.end();
                try {
                    Audit.finallyAudit();
                } finally {
                    try {
                        ThreadLocals.release();
                    } finally {
                        RequestContext.set(null);
                    }
                }
            }
        }

    }

    private void staticSlowLog(int cost, Invocation invocation, String clientUrl, String traceId) {
        // Strictly greater: with a threshold of 3000, a cost of 3500 is logged and a cost of
        // exactly 3000 is not.
        boolean force = cost > SlowConfig.getSlowTime("rpcRequest");
        if (force) {
            String identity = invocation.getInvoker().getUrl().toIdentityString();

            Class[] argTypes = invocation.getParameterTypes();
            Object[] arguments = invocation.getArguments();
            StringBuilder paramStr = new StringBuilder("(");
            // Assumes the arguments array is as long as the parameter type array.
            for (int i = 0; i < argTypes.length; i++) {
                // 数组类型的参数单独包装输出
                if (argTypes[i] == Object[].class) {
                    // Object[] arguments get extra brackets: {a,b} prints as "[[a, b]]". A
                    // trailing comma stays, so args x and y give "(x,y,)".
                    paramStr.append("[").append(Arrays.toString((Object[])arguments[i])).append("]");
                } else {
                    paramStr.append(arguments[i]);
                }
                paramStr.append(",");
            }
            paramStr.append(")");
            String params = paramStr.toString();
            String msg = "SlowLogger-RPC: cost " + cost + "ms,traceId is:" + traceId;
            msg += "\r\n the invoker is:\r\n    " + clientUrl;
            msg += "\r\n the invokeMehod is:\r\n    " + identity;
            // The parameter string is always built, but it is only added to the message when
            // enabled.
            if (this.isSlowLoggerParamsEnable()) {
                msg += "\r\n the invokeParam is:\r\n    " + params;
            }

            // Statistics are collected for the current worker thread, which ran the service call.
            String statics = TraceStatistics.getThreadTraceStatistic(Thread.currentThread());
            if (StringUtils.isNotEmpty(statics)) {
                // The statistic is built with &nbsp; and <br>, which are turned into plain text
                // for the log.
                msg += "\r\n the statics is:\r\n" + statics.replaceAll("&nbsp;", " ").replaceAll("<br>", "\n");
            }
            // The cost is passed separately so the slow logger can use it apart from the message.
            SlowLogger.log(msg, new Object[] {"SlowLogger", cost});
        }
    }

    private boolean isSlowLoggerParamsEnable() {
        String value = System.getProperty(KEY_LOGPARAMS_ENABLE);
        if (value != null) {
            // "TRUE" also enables; a value such as "yes" disables.
            return "true".equalsIgnoreCase(value);
        }
        // 默认开启
        return true;
    }
}
