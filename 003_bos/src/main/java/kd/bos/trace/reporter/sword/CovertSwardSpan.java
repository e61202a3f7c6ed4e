/*
 * Converts an InnerSpan into a SwordSpan in two steps. First it builds a zipkin Span from the
 * InnerSpan, then it copies hex ids, name, start time, duration and tags from both into a
 * SwordSpan.Builder. During conversion, logs become annotations and tags become string binary
 * annotations on the local endpoint. The endpoint's service name can be overridden by a "service"
 * tag. Extra "lc" or "sa" binary annotations are added depending on which client/server events
 * were logged. The input span is changed as a side effect, because convert writes an "ip" tag onto
 * it before reading its tags.
 */
package kd.bos.trace.reporter.sword;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Log;
import kd.bos.trace.reporter.zipkin.ConfiguredEndpointLocator;
import kd.bos.trace.reporter.zipkin.EndpointLocator;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

import zipkin.Annotation;
import zipkin.BinaryAnnotation;
import zipkin.Endpoint;
import zipkin.Span;

public class CovertSwardSpan {

    private static final Charset UTF_8 = StandardCharsets.UTF_8;
    private static final byte[] UNKNOWN_BYTES = "unknown".getBytes(UTF_8);
    private static final Set<String> START_EVENTS = new HashSet(Arrays.asList("cr", "sr"));

    /**
     * A single shared locator supplies the local endpoint for every conversion.
     */
    private static final EndpointLocator endpointLocator = new
            ConfiguredEndpointLocator();

    public static SwordSpan covert(InnerSpan innerSpan) {

        Span span = convert(innerSpan);

        SwordSpan.Builder builder = new SwordSpan.Builder();

        // The trace id comes from the converted zipkin span, but the span id is read directly from
        // the InnerSpan; both are rendered as hex.
        builder.traceId(TraceIdUtil.idToHex(span.traceId));
        builder.id(TraceIdUtil.idToHex(innerSpan.getSpanId()));
        if (span.parentId != null) {
            builder.parentId(TraceIdUtil.idToHex(span.parentId));
        }

        builder.crossNode(innerSpan.isCrossNode());
        builder.instanceId(innerSpan.getInstanceId());

        builder.name(span.name);
        // getBegin is taken as milliseconds here, while convert multiplies it by 1000 for the
        // zipkin timestamp in microseconds.
        builder.timestamp_millis(innerSpan.getBegin());
        // A local span gets a duration only after it has finished. A remote span always gets its
        // accumulated microseconds, without the cs/cr calculation.
        if (!innerSpan.isRemote()) {
            if (!innerSpan.isRunning()) {

                builder.duration(calculateDurationInMicros(innerSpan));
            }
        }
        else {
            builder.duration(innerSpan.getAccumulatedMicros());
        }


        // The service name is overwritten on every iteration, so the endpoint of the last binary
        // annotation wins. Values are decoded as UTF-8, and if a key repeats, the later value
        // replaces the earlier one in the map.
        List<BinaryAnnotation> binaryAnnotations = span.binaryAnnotations;
        if (binaryAnnotations != null) {
            Map<String, Object> tags = new HashMap<>(8);
            for (BinaryAnnotation binaryAnnotation : binaryAnnotations) {
                builder.serviceName(binaryAnnotation.endpoint.serviceName);

                tags.put(binaryAnnotation.key,
                        new String(binaryAnnotation.value, StandardCharsets.UTF_8));
            }

            builder.tags(tags);
        }

        return builder.build();
    }


    private static Span convert(InnerSpan span) {

        Span.Builder zipkinSpan = Span.builder();
        Endpoint endpoint = endpointLocator.local();
        // A "service" tag replaces the local endpoint's service name for every annotation built
        // from this span.
        if (span.tags().containsKey("service")) {
            endpoint =
                    endpoint.toBuilder().serviceName(span.tags().get("service"))
                            .build();
        }
        // Writes the local IP address onto the input span itself, so it appears among the tags
        // converted below.
        span.tag("ip",
                NetAddressUtils.getLocalIpAddress());

        processLogs(span, zipkinSpan, endpoint);
        addZipkinAnnotations(zipkinSpan, span, endpoint);
        addZipkinBinaryAnnotations(zipkinSpan, span, endpoint);

        if (!span.isRemote()) {
            // Timestamp and duration are set only for local spans; the timestamp is converted from
            // milliseconds to microseconds.
            zipkinSpan.timestamp(span.getBegin() * 1000);
            if (!span.isRunning()) {
                zipkinSpan.duration(calculateDurationInMicros(span));
            }
        }

        zipkinSpan.traceIdHigh(span.getTraceIdHigh());
        zipkinSpan.traceId(span.getTraceId());
        // Only the first parent becomes the zipkin parent id.
        if (span.getParents().size() > 0) {
            zipkinSpan.parentId(span.getParents().get(0));
        }
        zipkinSpan.id(span.getSpanId());
        if (StringUtils.isNotEmpty(span.getName())) {
            zipkinSpan.name(span.getName());
        }
        return zipkinSpan.build();

    }



    /**
     * Adds an "lc" annotation unless the span already has an "lc" tag. Its value is the
     * lower-cased process id, or "unknown" when there is no process id.
     */
    private static void ensureLocalComponent(InnerSpan span,
                                             Span.Builder zipkinSpan,
                                             Endpoint localEndpoint) {
        if (span.tags().containsKey("lc")) {
            return;
        }
        byte[] processId = span.getProcessId() != null ?
                span.getProcessId().toLowerCase().getBytes(UTF_8) : UNKNOWN_BYTES;
        BinaryAnnotation component = BinaryAnnotation.builder()
                .type(BinaryAnnotation.Type.STRING).key("lc").value(processId)
                .endpoint(localEndpoint).build();
        zipkinSpan.addBinaryAnnotation(component);
    }

    /**
     * The "sa" address reuses the local endpoint, renamed to the value of the "peer.service" tag,
     * and it is added only when that tag exists.
     */
    private static void ensureServerAddr(InnerSpan span, Span.Builder zipkinSpan,
                                         Endpoint localEndpoint) {
        if (span.tags().containsKey("peer.service")) {
            zipkinSpan
                    .addBinaryAnnotation(BinaryAnnotation.address("sa", localEndpoint.toBuilder()
                            .serviceName(span.tags().get("peer.service"))
                            .build()));
        }
    }

    /**
     * Any "cr" or "sr" log marks the span as client or server, which suppresses "lc". A "cs" log
     * requests "sa" only when the span has no "sa" tag. For example, logs [cs] with a
     * "peer.service" tag give an "lc" annotation and an "sa" annotation.
     */
    private static void processLogs(InnerSpan span, Span.Builder zipkinSpan,
                                    Endpoint endpoint) {
        boolean notClientOrServer = true;
        boolean hasClientSend = false;
        for (Log log : span.logs()) {
            if (START_EVENTS.contains(log.getEvent())) {
                notClientOrServer = false;
            }
            if ("cs".equals(log.getEvent())) {
                hasClientSend = !span.tags().containsKey("sa");
            }
        }
        if (notClientOrServer) {
            ensureLocalComponent(span, zipkinSpan, endpoint);
        }
        if (hasClientSend) {
            ensureServerAddr(span, zipkinSpan, endpoint);
        }
    }

    private static void addZipkinAnnotations(Span.Builder zipkinSpan,
                                             InnerSpan span,
                                             Endpoint endpoint) {
        // Each log becomes an annotation whose value is the event name, with its millisecond
        // timestamp scaled to microseconds.
        for (Log ta : span.logs()) {
            Annotation zipkinAnnotation = Annotation.builder().endpoint(endpoint)
                    .timestamp(ta.getTimestamp() * 1000)
                    .value(ta.getEvent()).build();
            zipkinSpan.addAnnotation(zipkinAnnotation);
        }
    }

    private static void addZipkinBinaryAnnotations(Span.Builder zipkinSpan,
                                                   InnerSpan span, Endpoint ep) {
        for (Map.Entry<String, String> e : span.tags().entrySet()) {
            addZipkinBinaryAnnotation(e.getKey(), e.getValue(), ep, zipkinSpan);
        }
    }

    private static void addZipkinBinaryAnnotation(String key, String value, Endpoint ep,
                                                  Span.Builder zipkinSpan) {
        BinaryAnnotation binaryAnn = BinaryAnnotation.builder().type(BinaryAnnotation.Type.STRING)
                .key(key)
                .value(value.getBytes(UTF_8)).endpoint(ep).build();
        zipkinSpan.addBinaryAnnotation(binaryAnn);
    }

    private static long calculateDurationInMicros(InnerSpan span) {
        // With both client send and client receive logged, use the difference of their timestamps.
        Log clientSend = hasLog("cs", span);
        Log clientReceived = hasLog("cr", span);
        if (clientSend != null && clientReceived != null) {
            // For example, cs at 1000 ms and cr at 1250 ms give (1250 - 1000) * 1000 = 250000
            // microseconds.
            return (clientReceived.getTimestamp() - clientSend.getTimestamp()) * 1000;
        }
        return span.getAccumulatedMicros();
    }

    /**
     * Returns the first log with the given event name, or null when none matches.
     */
    private static Log hasLog(String logName, InnerSpan span) {
        for (Log log : span.logs()) {
            if (logName.equals(log.getEvent())) {
                return log;
            }
        }
        return null;
    }
}
