/*
 * Buffers exportable spans in one queue per reporting thread and sends them in batches from three
 * daemon poller threads. report appends a span to the calling thread's queue in spanMaps and
 * offers that thread's RunnerTask to the shared SetQueue. It then counts the span in
 * totalSpanCount, the global figure checked against GovernConfigs.getReportQueueSize. While the
 * "gov.trace.enable" property is true, pollers run queued tasks. Each task drains up to 1000
 * spans, drops short ones, re-offers itself if spans remain, and sends the batch through Kafka or
 * the standard reporter. A thread-end listener drops both map entries for thread ids whose queue
 * is empty.
 */
package kd.bos.trace.reporter.sword;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.govern.GovernConfigs;
import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.reporter.sword.kafka.TracerKafkaReport;
import kd.bos.trace.reporter.sword.standard.TracerStandardReport;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwordReport implements InnerSpanReporter {

    private static final Logger log = LoggerFactory.getLogger(SwordReport.class);

    private static boolean STOP = false;
    private static Map<Long, ConcurrentLinkedQueue<InnerSpan>> spanMaps = new ConcurrentHashMap(); //线程安全
    private static Map<Long, RunnerTask> runnableMaps = new ConcurrentHashMap();
    private static SetQueue<RunnerTask> queue = new SetQueue<RunnerTask>();
    /**
     * Counts spans held across all thread queues. It rises on each add and falls when a span is
     * batched, filtered out or discarded on overflow.
     */
    private static AtomicInteger totalSpanCount = new AtomicInteger(0);
    private static AtomicInteger logWarnCount = new AtomicInteger(0);

    /**
     * Boolean.getBoolean is true only when the system property equals "true" (ignoring case), so a
     * missing property leaves the pollers idle.
     */
    private static boolean isOpen() {
        return Boolean.getBoolean("gov.trace.enable");
    }

    /**
     * 初始化3个守护线程处理队列
     */
    static {

        // Each poller runs tasks while tracing is enabled and sleeps 5 seconds when none is
        // queued. When tracing is disabled, it sleeps 30 seconds before checking again. Exceptions
        // are logged and the loop continues, so the thread keeps running.
        for (int i = 0; i < 3; i++) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        while (isOpen()) {
                            RunnerTask runnable = queue.poll();
                            if (runnable != null) {
                                runnable.run();
                            } else {
                                TimeUnit.SECONDS.sleep(5);
                            }
                        }
                        TimeUnit.SECONDS.sleep(30);
                    } catch (Exception e) {
                        log.warn("SwordReport: run task of trace_span exception ", e);
                    }
                }
            }, "SwordReport-poll-" + i);
            t.setDaemon(true);
            t.start();
        }

        // Removes the entries only for thread ids absent from the listener's set and only when
        // their queue is empty, so buffered spans are not lost.
        ThreadEndClear.addListener(threadidSet -> {
            List<Long> remove = new ArrayList<>();
            spanMaps.forEach((k, v) -> {
                if (v.isEmpty() && !threadidSet.contains(k)) {
                    remove.add(k);
                }
            });
            // Both maps are cleared together, so a later report from the same id recreates the
            // queue and its task as a pair.
            remove.forEach(k -> {
                spanMaps.remove(k);
                runnableMaps.remove(k);
            });
        });
    }

    @Override
    public void report(InnerSpan span) {
        try {
            if (!span.isExportable()) {
                return;
            }
            long threadId = Thread.currentThread().getId();
            // The first span from a thread creates both its queue and its RunnerTask, keyed by
            // thread id.
            ConcurrentLinkedQueue<InnerSpan> apiDataQueue = spanMaps.computeIfAbsent(threadId, key -> {
                runnableMaps.put(threadId, new RunnerTask(threadId));
                return new ConcurrentLinkedQueue<InnerSpan>();
            });

            // The thread's task is offered on every report, so pollers revisit a queue that has
            // received new spans.
            queue.putIfAbsent(runnableMaps.get(threadId));
            int maxQueueSize = GovernConfigs.getReportQueueSize();
            if (totalSpanCount.get() < maxQueueSize) {
                apiDataQueue.add(span);
                totalSpanCount.incrementAndGet();
            } else {
                waitWhenFull(maxQueueSize, apiDataQueue, span);
            }
        } catch (Exception e) {
            log.error("SwordReport report failure,The errorMessage is :" + e.getMessage(), e);
        }
    }

    /**
     * In wait mode, the thread parks 30 ms at a time until the count drops below the maximum or
     * waiting is switched off. It then adds the span, even if the limit is still reached.
     */
    private void waitWhenFull(int maxQueueSize, ConcurrentLinkedQueue<InnerSpan> spanQueue, InnerSpan apiCallData) {
        if (GovernConfigs.isWait()) {
            while (totalSpanCount.get() >= maxQueueSize) {
                if (GovernConfigs.isWait()) {
                    LockSupport.parkNanos(30_000_000);
                } else {
                    break;
                }
            }
            spanQueue.add(apiCallData);
            totalSpanCount.incrementAndGet();
        } else {
            // Without waiting, this thread's queued spans and the incoming span are discarded. A
            // warning is logged once every getReportLogWarnNum overflows. Only the spans polled
            // here are subtracted, since a poller may take some of them at the same time.
            int size = 0;
            while (spanQueue.poll() != null) {
                size++;
            }
            totalSpanCount.addAndGet(-1 * size);
            if (logWarnCount.incrementAndGet() == GovernConfigs.getReportLogWarnNum()) {
                log.warn("SwordReport:list is full and trace_span lost " + size + " spans");
                logWarnCount.set(0);
            }
        }

    }

    /**
     * One task exists per reporting thread. Runs synchronize on that thread's queue, which keeps
     * two pollers from sharing the reusable batch list at the same time.
     */
    static class RunnerTask implements Runnable {
        private long threadId;
        private int batchSize = 1000;
        private List<InnerSpan> list = new ArrayList<>(batchSize);

        RunnerTask(long threadId) {
            this.threadId = threadId;
        }

        @Override
        public void run() {
            // Both flags are read on every run, and either one routes the batch to the Kafka
            // reporter.
            boolean isKafka = Boolean.getBoolean("trace.reporter.sword.kafka.enable");
            boolean isVip = Boolean.getBoolean("trace.reporter.sword.vip.enable");

            ConcurrentLinkedQueue<InnerSpan> queue = spanMaps.get(threadId);
            // A missing or empty queue ends the run without re-offering the task; the next report
            // offers it again.
            if (queue == null || queue.size() == 0) {
                return;
            }
            synchronized (queue) {
                list.clear();
                int count = 0;
                try {
                    for (; count < batchSize; count++) {
                        InnerSpan innerSpan = queue.poll();
                        if (innerSpan == null) {
                            break;
                        }
                        // Filtered spans are counted down one by one, while kept spans are counted
                        // down together in the finally block.
                        if (isReportByTimeFilter(innerSpan)) {
                            totalSpanCount.decrementAndGet();
                            continue;
                        }

                        list.add(innerSpan);
                    }
                } finally {
                    // The task is re-offered when spans remain, for example when more than 1000
                    // were queued or new ones arrived during the drain.
                    if (!queue.isEmpty()) {
                        SwordReport.queue.putIfAbsent(this);
                    }
                    int size = list.size();
                    if (size > 0) {
                        totalSpanCount.getAndAdd(-1 * size);
                        if (isKafka || isVip) {
                            // The reporter receives the task's reusable list, which the next run
                            // of this task clears.
                            TracerKafkaReport.send(list);
                        } else {
                            TracerStandardReport.send(list);
                        }
                    }
                }

            }
        }

        /**
         * Filtering is on unless "gov.report.filter.time.enable" is set to something other than
         * "true". The threshold defaults to 1000 microseconds, so a span of 800 µs is dropped and
         * one of 1500 µs is kept.
         */
        boolean isReportByTimeFilter(InnerSpan innerSpan) {

            if (Boolean.parseBoolean(System.getProperty("gov.report.filter.time.enable", "true"))) {
                long filterTime = Integer.getInteger("gov.report.filter.time", 1000);
                if (innerSpan.getDurationMicros() < filterTime) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }
    }


}
