/*
 * Attaches "APICall.*" tags that describe a microservice call, an HTTP call or only its addresses
 * to a span, and does nothing when GovernConfigs turns API-call collection off. Each public method
 * tags the span it is given. When that span is null, the method falls back to the current thread's
 * TraceSpanImpl: it reuses that span's govern span or builds a new one, and stores the result back
 * through setGovernSpan, so later calls on the same trace span tag the same object. With no span
 * given and no current trace span, a call returns without effect.
 */
package kd.bos.trace.reporter.apicall;

import kd.bos.govern.GovernConfigs;
import kd.bos.instance.Instance;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

public class APICallTagInject {

  public static void setMserviceTag(InnerSpan newSpan, String srcIp, String destIp,
      String type, String serviceName, String methodName, String appId, String destInstance) {
    if (!GovernConfigs.getApicallEnable()) {
      return;
    }
    TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
    if (newSpan == null) {
      if (traceSpan == null) {
        return;
      }
      newSpan = creatSpan(traceSpan, "MserviceApiCall");
      traceSpan.setGovernSpan(newSpan);
    }
    newSpan.tag("APICall.type", type);
    newSpan.tag("APICall.traceId", TraceIdUtil.getCurrentTraceIdString());
    newSpan.tag("APICall.srcIp", srcIp);
    newSpan.tag("APICall.destIp", destIp);
    newSpan.tag("APICall.serviceName", serviceName);
    newSpan.tag("APICall.methodName", methodName);
    newSpan.tag("APICall.appId", appId);
    // The signature joins service and method with a colon, so "OrderService" and "save" give
    // "OrderService:save".
    newSpan.tag("APICall.signature", serviceName + ":" + methodName);
    newSpan.tag("APICall.collectionTime", String.valueOf(System.currentTimeMillis()));
    // A non-empty "consumer.appName" tag already on the span is used as the app name; otherwise
    // this instance's app name is used.
    String appName = (String) newSpan.tags().get("consumer.appName");
    if (StringUtils.isNotEmpty(appName)) {
      newSpan.tag("APICall.appName", appName);
    }else{
      newSpan.tag("APICall.appName", Instance.getAppName());
    }
    newSpan.tag("APICall.instanceId", destInstance);
  }

  /**
   * Tags only the two addresses, with none of the type, trace id or timing tags the other methods
   * set.
   */
  public static void setIp(InnerSpan newSpan, String srcIp, String destIp) {
    if (!GovernConfigs.getApicallEnable()) {
      return;
    }
    TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
    if (newSpan == null) {
      if (traceSpan == null) {
        return;
      }
      newSpan = creatSpan(traceSpan, "IPApiCall");
      traceSpan.setGovernSpan(newSpan);
    }
    newSpan.tag("APICall.srcIp", srcIp);
    newSpan.tag("APICall.destIp", destIp);
  }

  public static void setHttpTag(InnerSpan newSpan, String srcIp, String destIp, String type, String signature,
      String appId) {
    if (!GovernConfigs.getApicallEnable()) {
      return;
    }
    TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
    if (newSpan == null) {
      if (traceSpan == null) {
        return;
      }
      newSpan = creatSpan(traceSpan, "HttpApiCall");
      traceSpan.setGovernSpan(newSpan);
    }
    newSpan.tag("APICall.type", type);
    newSpan.tag("APICall.traceId", TraceIdUtil.getCurrentTraceIdString());
    newSpan.tag("APICall.appId", appId);
    newSpan.tag("APICall.srcIp", srcIp);
    newSpan.tag("APICall.destIp", destIp);
    newSpan.tag("APICall.signature", signature);
    newSpan.tag("APICall.collectionTime", String.valueOf(System.currentTimeMillis()));
    // HTTP calls always get the app name "gateway", and the instance id is this instance's own
    // rather than a caller-supplied destination.
    newSpan.tag("APICall.appName", "gateway");
    newSpan.tag("APICall.instanceId", Instance.getInstanceId());
  }



  /**
   * Returns the govern span already attached, if there is one. Otherwise it builds a span that
   * starts at the trace span's start time, is not cross-node, and uses one freshly created id as
   * both its trace id and span id. The new span is not attached here; the callers attach it.
   */
  private static InnerSpan creatSpan(TraceSpanImpl traceSpan, String spanName){
    InnerSpan innerSpan = traceSpan.getGovernSpan();
    if(innerSpan != null) {
      return innerSpan;
    }
    long traceId = TraceIdUtil.createId();
    return InnerSpan.builder()
        .name(spanName)
        .traceId(traceId)
        .spanId(traceId)
        .begin(traceSpan.getStartTime())
        .isCrossNode(false).build();
  }
}
