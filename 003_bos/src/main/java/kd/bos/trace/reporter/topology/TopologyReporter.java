/*
 * Turns spans carrying topology tags into TopologyServiceData and buffers them in one lock-free
 * queue per producing thread id. A reporter task per thread id sits in a shared SetQueue. Daemon
 * worker threads poll that queue and run the tasks, and each task drains up to a batch of its
 * thread's data into one ES report. totalSpanCount tracks how many items are buffered across all
 * queues and caps them at the configured queue size. When the cap is reached, the caller either
 * waits or drops its buffer. A thread-end listener discards empty queues and their tasks.
 */
package kd.bos.trace.reporter.topology;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopologyReporter implements InnerSpanReporter {
    private static final Logger log = LoggerFactory.getLogger(TopologyReporter.class);

    /**
     * Rewritten on every report call from the topology-enable setting; while it is true, workers
     * only sleep.
     */
    private static boolean STOP = false;
    /**
     * One buffer per reporting thread, keyed by Thread id.
     */
    private static Map<Long, ConcurrentLinkedQueue<TopologyData>> topologyMaps = new ConcurrentHashMap<>();
    /**
     * Task for each thread id, created together with its buffer in report so the two maps stay
     * paired.
     */
    private static Map<Long, TopologyReporterTask> runnableMaps = new ConcurrentHashMap<>();
    /**
     * Tasks whose buffers have pending data. Producers and tasks themselves add to it with
     * putIfAbsent.
     */
    private static SetQueue<TopologyReporterTask> queue = new SetQueue<>();

    /**
     * Sum of items in all buffers, compared against GovernConfigs.getReportQueueSize.
     */
    private static AtomicInteger totalSpanCount = new AtomicInteger(0);
    /**
     * Counts drop events so that only every getReportLogWarnNum-th drop is logged.
     */
    private static AtomicInteger logWarnCount = new AtomicInteger(0);
    
    static {
        // Starts getReportThreadNum daemon workers once, at class load, so the workers never keep
        // the JVM alive.
        for (int i = 0; i < GovernConfigs.getReportThreadNum(); i++) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        if (STOP) {
                            TimeUnit.SECONDS.sleep(30);
                            continue;
                        }

                        TopologyReporterTask runnable = queue.poll();
                        if (runnable == null) {
                            // No task is pending, so the worker backs off five seconds before
                            // polling again.
                            TimeUnit.SECONDS.sleep(5);
                            continue;
                        }
                        runnable.run();
                    } catch (Exception e) {
                        log.warn("TopologyReporter: run task of trace_span exception ", e);
                    }
                }
            }, "TopologyReporter-pull-" + i);
            t.setDaemon(true);
            t.start();
        }

        // Removes the entries of thread ids absent from the set passed by ThreadEndClear, but only
        // when their buffer is empty. Non-empty buffers stay until a task drains them. Keys are
        // collected first and removed afterwards.
        ThreadEndClear.addListener(threadidSet -> {
            List<Long> remove = new ArrayList<>();
            topologyMaps.forEach((k, v) -> {
                if (v.isEmpty() && !threadidSet.contains(k)) {
                    remove.add(k);
                }
            });
            remove.forEach(k -> {
                topologyMaps.remove(k);
                runnableMaps.remove(k);
            });
        });
    }

    /**
     * With waiting enabled, the caller parks in 30 ms steps until the total drops below the limit
     * or waiting is switched off, then adds the item. Without waiting, the caller's whole buffer
     * is discarded and the new item is not added.
     */
    private static void waitWhenFull(int maxQueueSize, ConcurrentLinkedQueue<TopologyData> topologyQueue, TopologyData topology) {
        if (GovernConfigs.isWait()) {
            while (totalSpanCount.get() >= maxQueueSize) {
                if (GovernConfigs.isWait()) {
                    LockSupport.parkNanos(30000000);
                } else {
                    break;
                }
            }
            topologyQueue.add(topology);
            totalSpanCount.incrementAndGet();
        } else {
            // Only the items polled here are subtracted, since a poller may take some of them
            // at the same time.
            int size = 0;
            while (topologyQueue.poll() != null) {
                size++;
            }
            totalSpanCount.addAndGet(-1 * size);
            // With a warn number of 100, for example, the 100th drop logs a warning and the
            // counter restarts from zero.
            if (logWarnCount.incrementAndGet() == GovernConfigs.getReportLogWarnNum()) {
                log.warn("APICallReporter:list is full and trace_span lost " + size + " spans");
                logWarnCount.set(0);
            }
        }
    }

    /**
     * 只取必要的字段，把span转为TopologyData对象
     */
    private static TopologyData spanConvertToTopologyData(InnerSpan span) {
        // Returns null for a null span or one without the topology.srcService tag, and report then
        // skips it. Otherwise the result is always a TopologyServiceData.
        if (span == null) {
            return null;
        }
        Map<String, String> tagMap = span.tags();
        if (null != tagMap && tagMap.containsKey("topology.srcService")) {
            String destComponent = tagMap.get("topology.destComponent");
            String protocol = tagMap.get("topology.protocol");

            TopologyData sr;
            TopologyServiceData data = new TopologyServiceData();
            sr = data;
            data.setSrcService(tagMap.get("topology.srcService"));
            data.setDestComponent(destComponent);
            data.setSrcServiceType("MService");
            // The protocol tag must be present, or this throws and report logs the error. dubbo,
            // feign and http mark a call to another microservice. Any other protocol marks a
            // component, whose name becomes the destination service while the descService tag
            // becomes the instance id.
            if (protocol.equals("dubbo") || protocol.equals("feign") || protocol.equals("http")) {
                data.setDestServiceInstanceId(tagMap.get("topology.descServiceInstanceId"));
                data.setDestService(tagMap.get("topology.descService"));
                data.setDestServiceType("MService");
            } else {
              data.setDestService(tagMap.get("topology.destComponent"));
              data.setDestServiceInstanceId(tagMap.get("topology.descService"));
              data.setDestServiceType("component");
            }

            sr.setProtocol(protocol);
            sr.setSrcAppId(tagMap.get("topology.srcAppId"));
            sr.setDescAppId(tagMap.get("topology.descAppId"));
            sr.setSrcServiceInstanceId(tagMap.get("topology.srcServiceInstanceId"));
            // The tag must hold a decimal number; a parse failure is caught and logged by report.
            sr.setTimestamp(Long.valueOf(tagMap.get("topology.timestamp")));
            sr.setDurationMicros(Long.valueOf(String.valueOf(span.getAccumulatedMicros())));
            sr.setTraceId(span.traceIdString());
            return sr;
        }
        return null;
    }

    @Override
    public void report(InnerSpan span) {
        try {
            // 忽略上报 topologyEnable=false
            if (!GovernConfigs.getTopologyEnable()) {
                // Setting STOP idles the workers; the next call made with topology enabled clears
                // it.
                STOP = true;
                return;
            }
            STOP = false;
            TopologyData topology = spanConvertToTopologyData(span);
            if (null == topology) {
                return;
            }

            // Keying by the calling thread lets each producer append to its own buffer without
            // contention.
            long threadId = Thread.currentThread().getId();
            // The task is put in runnableMaps inside the creation function, so the get on the next
            // line finds it.
            ConcurrentLinkedQueue<TopologyData> topologyQueue = topologyMaps.computeIfAbsent(threadId, key -> {
                runnableMaps.put(threadId, new TopologyReporterTask(threadId));
                return new ConcurrentLinkedQueue<>();
            });
            // Re-offered on every report because polling removes the task from the shared queue.
            queue.putIfAbsent(runnableMaps.get(threadId));
            int maxQueueSize = GovernConfigs.getReportQueueSize();
            // Fast path while under the limit; at or above it, waitWhenFull decides between
            // waiting and dropping.
            if (totalSpanCount.get() < maxQueueSize) {
                topologyQueue.add(topology);
                totalSpanCount.incrementAndGet();
            } else {
                waitWhenFull(maxQueueSize, topologyQueue, topology);
            }
        } catch (Exception e) {
            log.error("TopologyReporter report failure,The errorMessage is: " + e.getMessage(), e);
        }
    }

    /**
     * One task per thread id. Its list is reused across runs and sized to the batch size read when
     * the task is built.
     */
    static class TopologyReporterTask implements Runnable {
        private long threadid;
        private int batchSize = GovernConfigs.getReportBatchSize();
        private List<TopologyData> list = new ArrayList<>(batchSize);

        TopologyReporterTask(long threadid) {
            this.threadid = threadid;
        }

        @Override
        public void run() {
            // The buffer may have been removed by the thread-end listener or already drained, and
            // in either case there is nothing to send.
            ConcurrentLinkedQueue<TopologyData> topologyQueue = topologyMaps.get(threadid);
            if (topologyQueue == null || topologyQueue.size() == 0) {
                return;
            }
            // There is one task per buffer, so locking the buffer stops two workers from running
            // this task at once and sharing its list.
            synchronized (topologyQueue) {
                list.clear();
                int count = 0;
                try {
                    // With a batch size of 200 and 450 items queued, this run sends 200. The task
                    // is then re-offered, and later runs send the remaining 250.
                    while (count < batchSize) {
                        TopologyData topology = topologyQueue.poll();
                        if (topology != null) {
                            list.add(topology);
                            count++;
                        } else {
                            break;
                        }
                    }
                } finally {
                    // Runs even if polling throws, so leftover data is never stranded without a
                    // queued task.
                    if (!topologyQueue.isEmpty()) {
                        queue.putIfAbsent(this);
                    }
                    int size = list.size();
                    if (size > 0) {
                        // The total is lowered before sending, which frees room for producers even
                        // if the report call fails.
                        totalSpanCount.getAndAdd(-1 * size);
                        StorageReporterRegister.esReporter(list.toArray(new TopologyData[size]));
                    }
                }
            }
        }
    }
}
