/*
 * Writes the topology.* tags that TopologyReporter later turns into topology edges. Three variants
 * cover calls from this service to another microservice, calls from this service to a component,
 * and web clients calling this service. When topology is disabled, each setter returns without
 * tagging. When no span is given, a setter falls back on the current trace span's govern span,
 * creating one if needed and storing it there. If there is no current trace span either, it does
 * nothing.
 */
package kd.bos.trace.reporter.topology;

import kd.bos.govern.GovernConfigs;
import kd.bos.instance.Instance;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

public class TopologyTagInject {

    /**
     * m service to m service
     */
    public static void setMserviceTag(InnerSpan newSpan, String descService, String protocol,
            String descServiceInstanceId, String destAppId) {
        if (!GovernConfigs.getTopologyEnable()) {
            return;
        }
        // Only consulted when newSpan is null, to find or create a govern span.
        TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
        if (newSpan == null) {
            if (traceSpan == null) {
                return;
            }
            newSpan = creatSpan(traceSpan, "MserviceTopology");
            traceSpan.setGovernSpan(newSpan);
        }
        newSpan.tag("topology.srcService", Instance.getAppName());
        newSpan.tag("topology.descService", descService);
        // The reporter branches on protocol, not on this value. dubbo, feign and http give a
        // service destination.
        newSpan.tag("topology.destComponent", "MService");
        newSpan.tag("topology.protocol", protocol);
        newSpan.tag("topology.srcServiceInstanceId", Instance.getInstanceId());
        newSpan.tag("topology.descServiceInstanceId", descServiceInstanceId);
        newSpan.tag("topology.descAppId", destAppId);
        // Written in milliseconds as a decimal string, so the reporter can parse it with
        // Long.valueOf.
        newSpan.tag("topology.timestamp", Long.toString(System.currentTimeMillis()));
    }

    /**
     * m service to component
     */
    public static void setCompentTag(InnerSpan newSpan, String destService, String destComponent, String protocol) {
        if (!GovernConfigs.getTopologyEnable()) {
            return;
        }
        TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
        if (newSpan == null) {
            if (traceSpan == null) {
                return;
            }
            newSpan = creatSpan(traceSpan, "ComponentTopology");
            traceSpan.setGovernSpan(newSpan);
        }
        newSpan.tag("topology.srcService", Instance.getAppName());
        // Under a non-service protocol, the reporter reads this tag as the instance id and uses
        // destComponent as the destination service.
        newSpan.tag("topology.descService", destService);
        newSpan.tag("topology.destComponent", destComponent);
        newSpan.tag("topology.srcServiceInstanceId", Instance.getInstanceId());
        // Left empty; this setter also writes no topology.descAppId.
        newSpan.tag("topology.descServiceInstanceId", "");
        newSpan.tag("topology.protocol", protocol);
        newSpan.tag("topology.timestamp", Long.toString(System.currentTimeMillis()));
    }

    /**
     * The web terminal initiates requests to the m service
     */
    public static void setWebTag(InnerSpan newSpan, String srcService, String appId) {
        if (!GovernConfigs.getTopologyEnable()) {
            return;
        }
        TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
        if (newSpan == null) {
            if (traceSpan == null) {
                return;
            }
            newSpan = creatSpan(traceSpan, "WebTopology");
            traceSpan.setGovernSpan(newSpan);
        }
        newSpan.tag("topology.srcService", srcService);
        // A web client has no instance id, so its source name fills both tags.
        newSpan.tag("topology.srcServiceInstanceId", srcService);
        newSpan.tag("topology.descService", Instance.getAppName());
        newSpan.tag("topology.descServiceInstanceId", Instance.getInstanceId());
        newSpan.tag("topology.destComponent", "MService");
        // Fixed to http so the reporter treats the destination as a microservice.
        newSpan.tag("topology.protocol", "http");
        newSpan.tag("topology.descAppId", appId);
        newSpan.tag("topology.timestamp", Long.toString(System.currentTimeMillis()));
    }

    /**
     * get platform
     *
     * @param clientType client type
     * @return "User-web" when the client type is empty, otherwise "User-" followed by the client type
     */
    public static String getClient(String clientType) {
        // For example, "mobile" gives "User-mobile", while null or "" gives "User-web".
        return StringUtils.isEmpty(clientType) ? "User-web" : "User-" + clientType;
    }

    /**
     * Returns the existing govern span so that repeated setter calls within one trace span tag the
     * same span. A new span uses one fresh id as both trace id and span id, begins at the trace
     * span's start time and is marked not cross-node.
     */
    private static InnerSpan creatSpan(TraceSpanImpl traceSpan, String spanName) {
        InnerSpan innerSpan = traceSpan.getGovernSpan();
        if (innerSpan != null) {
            return innerSpan;
        }
        long traceId = TraceIdUtil.createId();
        return InnerSpan.builder().name(spanName).traceId(traceId).spanId(traceId).begin(traceSpan.getStartTime())
                .isCrossNode(false).build();
    }
}
