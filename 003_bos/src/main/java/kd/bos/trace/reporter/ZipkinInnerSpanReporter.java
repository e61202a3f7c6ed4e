/*
 * Converts exportable inner spans to Zipkin spans and hands them to a ZipkinSpanReporter in
 * batches, away from the calling thread. report() appends each span to a queue kept for the
 * calling thread's id and offers that thread's SpanTask to a shared SetQueue. Three daemon threads
 * poll the SetQueue and run the tasks; each run drains up to 256 spans, converts them and reports
 * them in one call. A shared counter caps the spans held across all threads, and at the cap a
 * system property decides whether the caller waits or drops its thread's pending spans. A
 * thread-end listener removes the queue and task of any thread id missing from its set once that
 * queue is empty.
 */
package kd.bos.trace.reporter;

import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.core.Log;
import kd.bos.trace.reporter.zipkin.EndpointLocator;
import kd.bos.trace.reporter.zipkin.ZipkinSpanReporter;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin.Annotation;
import zipkin.BinaryAnnotation;
import zipkin.Endpoint;
import zipkin.Span;

/**
 * Converts inner spans to the Zipkin format and reports them in per-thread batches.
 */
public class ZipkinInnerSpanReporter implements InnerSpanReporter {
	/**
	 * Client-receive and server-receive events: if any log carries one, processLogs adds no local
	 * component annotation.
	 */
	private static final Set<String> ZIPKIN_START_EVENTS = new HashSet<String>(Arrays.asList(
			"cr",
			"sr"
			));

	private static final Set<String> RPC_EVENTS = new HashSet<String>(Arrays.asList(
			"cr",
			"cs",
			"sr",
			"ss"
			));
	private static final Logger log = LoggerFactory.getLogger(ZipkinInnerSpanReporter.class);

	private static final String SINGLE_STR = "zipkin.trace.report.single";
	/**
	 * System property read on every report call as the cap on spans held across all threads; it
	 * defaults to 100000.
	 */
	private static final String MAXCACHE_STR = "zipkin.async.maxcache.count";
	/**
	 * Boolean system property; when true, a full cache makes report() wait instead of dropping
	 * spans, and it is re-read on each wait cycle.
	 */
	private static final String WAITWHENFULL_STR = "zipkin.trace.report.async.waitwhenfull";

	private static final Charset UTF_8 = StandardCharsets.UTF_8;
	private static final byte[] UNKNOWN_BYTES = "unknown".getBytes(UTF_8);

	/**
	 * discardCount counts spans dropped on the full path, consumeCount counts spans handed to the
	 * reporter, and totalCount counts every exportable span passed to report().
	 */
	private static Counter discardCount=MetricSystem.counter("trace.sync.span.discardCount");
	private static Counter consumeCount=MetricSystem.counter("trace.sync.span.consumeCount");
	private static Counter totalCount=MetricSystem.counter("trace.sync.span.totalCount");

	/**
	 * Pending spans per reporting thread id, paired with runnableMaps, which holds one SpanTask
	 * per id; report() fills both together and the thread-end listener removes both together.
	 */
	private static Map<Long,ConcurrentLinkedQueue<InnerSpan>> spanMaps=new ConcurrentHashMap<>();
	private static Map<Long,SpanTask> runnableMaps=new ConcurrentHashMap<>();

	private static SetQueue<SpanTask> queue=new SetQueue<>();
	/**
	 * Spans currently held in all per-thread queues; raised on enqueue and lowered when a task
	 * drains or the full path discards.
	 */
	private static AtomicInteger totalSpanCount = new AtomicInteger(0);

	private final ZipkinSpanReporter reporter;
	private EndpointLocator endpointLocator;  

	static{ 

		for(int i = 0; i < 3; i++){
			Thread t=new Thread(()->{
				while(true){
					try
					{
						SpanTask runnable = queue.poll();
						if(runnable!=null){
							runnable.run();
						}

					}
					catch (Exception e)
					{
						// A failing task pauses its worker for 100 ms before the exception is
						// logged; the loop then continues.
						LockSupport.parkNanos(100000000L);
						log.warn("ZipkinInnerSpanReporter: run task of trace_span exception ",e);
					}
				}
			},"ZipKinSpanTransport-"+i);
			t.setDaemon(true);
			t.start();
		} 

		// Keys are collected first and removed in a second pass, so the map isn't changed while it
		// is being iterated.
		ThreadEndClear.addListener((threadidSet)->{
			List<Long> remove=new ArrayList<>();
			spanMaps.forEach((k,v)->{
				if(v.isEmpty()&&(!threadidSet.contains(k))){
					remove.add(k);
				}
			});
			remove.forEach((k)->{
				spanMaps.remove(k);
				runnableMaps.remove(k);
			});
		});
	}


	public ZipkinInnerSpanReporter(ZipkinSpanReporter reporter, EndpointLocator endpointLocator) {
		this.reporter = reporter;
		this.endpointLocator = endpointLocator;
	}

	/**
	 * The local endpoint, renamed when a "service" tag exists, goes on every annotation; the "ip"
	 * tag is written onto the InnerSpan itself before its tags are copied, so it stays on the
	 * inner span as well.
	 */
	Span convert(InnerSpan span) {
		Span.Builder zipkinSpan = Span.builder();

		Endpoint endpoint = endpointLocator.local();

		if(span.tags().containsKey("service")){
			endpoint=endpoint.toBuilder().serviceName(span.tags().get("service")).build();
		}
		span.tag("ip", NetAddressUtils.getLocalIpAddress());

		processLogs(span, zipkinSpan, endpoint);

		addZipkinAnnotations(zipkinSpan, span, endpoint);
		addZipkinBinaryAnnotations(zipkinSpan, span, endpoint);

		// don't report timestamps and durations for remote spans
		if (!span.isRemote()) {
			// Begin times are multiplied by 1000 to give microseconds, e.g. 1700 becomes 1700000;
			// running spans get a timestamp but no duration.
			zipkinSpan.timestamp(span.getBegin() * 1000L);
			if (!span.isRunning()){
				zipkinSpan.duration(calculateDurationInMicros(span));
			}
		}
		zipkinSpan.traceIdHigh(span.getTraceIdHigh());
		zipkinSpan.traceId(span.getTraceId());
		// Only the first parent becomes the Zipkin parent id.
		if(span.getParents().size()>0){
			zipkinSpan.parentId(span.getParents().get(0));
		}

		zipkinSpan.id(span.getSpanId());
		if(StringUtils.isNotEmpty(span.getName()))
			zipkinSpan.name(span.getName());
		return zipkinSpan.build();
	}

	/**
	 * Adds an "lc" annotation with the lower-cased process id, or "unknown" when it is null; an
	 * existing "lc" tag is left to be copied with the other tags.
	 */
	private void ensureLocalComponent(InnerSpan span, Span.Builder zipkinSpan, Endpoint localEndpoint) {
		if (span.tags().containsKey("lc")){
			return;
		}
		byte[] processId = span.getProcessId() != null ? span.getProcessId().toLowerCase().getBytes(UTF_8) : UNKNOWN_BYTES;
		BinaryAnnotation component = BinaryAnnotation.builder()
				.type(BinaryAnnotation.Type.STRING)
				.key("lc")
				.value(processId)
				.endpoint(localEndpoint)
				.build();
		zipkinSpan.addBinaryAnnotation(component);
	}

	/**
	 * Adds an "sa" address whose service name is the "peer.service" tag; without that tag nothing
	 * is added.
	 */
	private void ensureServerAddr(InnerSpan span, Span.Builder zipkinSpan, Endpoint localEndpoint) {
		if (span.tags().containsKey("peer.service")) {
			zipkinSpan.addBinaryAnnotation(BinaryAnnotation.address("sa",
					localEndpoint.toBuilder().serviceName(span.tags().get("peer.service")).build()));
		}
	}

	/**
	 * "cr" - ClientReceive - the end of an RPC, basically a response to a "cs"
	 * "sr" - ServerReceive - the beginning of an RPC
	 * "cs" - ClientSend - the beginning of an RPC
	 * "ss" - ServerSend - basically a response to an "sr"
	 */
	private void processLogs(InnerSpan span, Span.Builder zipkinSpan, Endpoint endpoint) {
		// notClientOrServer stays true only if no log is "cr" or "sr"; hasClientSend takes its
		// value from the last "cs" log and is true only when there is no "sa" tag.
		boolean notClientOrServer = true;
		boolean hasClientSend = false;

		boolean instanceIdToTag = false;

		for (Log log2 : span.logs()) {
			if (RPC_EVENTS.contains(log2.getEvent())) {
				instanceIdToTag = true;
			}
			if (ZIPKIN_START_EVENTS.contains(log2.getEvent())) {
				notClientOrServer = false;
			}
			if ("cs".equals(log2.getEvent())) {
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

	private void setInstanceIdIfPresent(Span.Builder zipkinSpan, Endpoint endpoint, String key) {
		String property = ManagementFactory.getRuntimeMXBean().getName();
		if (StringUtils.isNotEmpty(property)) {
			addZipkinBinaryAnnotation(key, property, endpoint, zipkinSpan);
		}
	}

	private void addZipkinAnnotations(Span.Builder zipkinSpan, InnerSpan span, Endpoint endpoint) {
		for (Log ta : span.logs()) {
			Annotation zipkinAnnotation = Annotation.builder()
					.endpoint(endpoint)
					.timestamp(ta.getTimestamp()*1000L)
					.value(ta.getEvent())
					.build();
			zipkinSpan.addAnnotation(zipkinAnnotation);
		}
	}

	private void addZipkinBinaryAnnotations(Span.Builder zipkinSpan, InnerSpan span, Endpoint ep) {
		for (Map.Entry<String, String> e : span.tags().entrySet()) {
			addZipkinBinaryAnnotation(e.getKey(), e.getValue(), ep, zipkinSpan);
		}
	}

	private void addZipkinBinaryAnnotation(String key, String value, Endpoint ep, Span.Builder zipkinSpan) {
		BinaryAnnotation binaryAnn = BinaryAnnotation.builder()
				.type(BinaryAnnotation.Type.STRING)
				.key(key)
				.value(value.getBytes(UTF_8))
				.endpoint(ep)
				.build();
		zipkinSpan.addBinaryAnnotation(binaryAnn);
	}

	/**
	 * With both "cs" and "cr" logs, the first of each gives the duration: cs at 100 and cr at 135
	 * yields 35 × 1000 = 35000 µs; otherwise the accumulated microseconds are used.
	 */
	private long calculateDurationInMicros(InnerSpan span) {
		Log clientSend=hasLog("cs",span);
		Log clientReceived=hasLog("cr",span);
		if(clientSend!=null&&clientReceived!=null){
			return (clientReceived.getTimestamp()-clientSend.getTimestamp())*1000L;
		}else{
			return span.getAccumulatedMicros();
		}
	}
	private Log hasLog(String logName,InnerSpan span) {
		for(Log log:span.logs()){
			if(logName.equals(log.getEvent())){
				return log;
			}
		}
		return null;
	}

	@Override
	public void report(InnerSpan span) {

		// Non-exportable spans are ignored and not counted.
		if(span.isExportable()){ 
			totalCount.inc();
			long threadId=Thread.currentThread().getId();
			// The queue and its SpanTask are created once per thread id; the task is offered on
			// every call so that a worker will drain it.
			ConcurrentLinkedQueue<InnerSpan> spanLs =spanMaps.computeIfAbsent(threadId, (key)->{
				runnableMaps.put(threadId, new SpanTask(threadId)); 
				return new ConcurrentLinkedQueue();
			});
			queue.putIfAbsent(runnableMaps.get(threadId)); 
			int maxQueueSize = Integer.getInteger(MAXCACHE_STR, 100000);
			if (totalSpanCount.get() < maxQueueSize) {
				spanLs.add(span);
				totalSpanCount.incrementAndGet();
			} else {
				waitWhenFull(maxQueueSize,spanLs,span);
			}
		}

	}
	private void waitWhenFull(int maxQueueSize,ConcurrentLinkedQueue<InnerSpan> spanLs, InnerSpan span){

		// Wait mode checks every 30 ms until the global count falls below the cap or the property
		// turns off, then adds the span either way; otherwise the new span is not queued and this
		// thread's pending spans are emptied and counted as discarded.
		if(Boolean.getBoolean(WAITWHENFULL_STR)){
			while (totalSpanCount.get() >= maxQueueSize && Boolean.getBoolean(WAITWHENFULL_STR)) {
				LockSupport.parkNanos(30000000L);// 30ms
			}
			spanLs.add(span);
			totalSpanCount.incrementAndGet();
		}else{
			// Only the spans polled here are subtracted, since a poller may take some of them at
			// the same time.
			int size = 0;
			while (spanLs.poll() != null) {
				size++;
			}
			totalSpanCount.addAndGet(-1 * size);
			log.warn("ZipkinInnerSpanReporter:list is full and trace_span lost " +  size + " spans");
			discardCount.inc(size); 
		}
	}
	/**
	 * One task per reporting thread id; its list ls is reused across runs.
	 */
	class SpanTask implements Runnable{
		private long threadid;
		private List<Span> ls=new ArrayList<>(256);
		SpanTask(long threadid){
			this.threadid=threadid;
		}

		@Override
		public void run(){ 
			ConcurrentLinkedQueue<InnerSpan> spanLs=spanMaps.get(this.threadid);
			if(spanLs==null||spanLs.size()==0){
				return;
			}
			// Locking the thread's queue keeps two workers from running this task at once and
			// sharing ls.
			synchronized (spanLs) {
				ls.clear();
				int count=0;
				try
				{
					// At most 256 spans per run; if more remain, the task is offered again so a
					// later run continues the drain.
					while(count++<256){
						InnerSpan innerspan=spanLs.poll();
						if(innerspan==null){
							break;
						}
						ls.add(convert(innerspan));
					}
				}
				finally{ 
					if(!spanLs.isEmpty()){
						queue.putIfAbsent(this);
					}
					int size=ls.size();
					if(size>0){
						totalSpanCount.getAndAdd(-1 * size);
						consumeCount.inc(size);
						reporter.report(ls.toArray(new Span[size]));
					}
				}
			}
		}
	}
}
