/*
 * Collects API call events from tagged spans and sends them asynchronously to storage reporters.
 * report() turns a span with an "APICall.type" tag into APICallData, queues it for the calling
 * thread and offers that thread's APIDataReporterTask to a shared SetQueue. A configured number of
 * daemon threads poll the tasks, and each run sends one batch to the ES reporter. The first time a
 * signature is seen, while the signature cache is within its limit, an APIMetaData record is
 * queued too. Each run sends at most one such record, and only after a startup wait.
 */
package kd.bos.trace.reporter.apicall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.extension.ConcurrentHashSet;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <P>API调用上报器</P>
 */
public class APICallReporter implements InnerSpanReporter {


    private static final Logger log = LoggerFactory.getLogger(APICallReporter.class);

    /**
     * Set from the enable setting on every report call; while it is true, workers sleep 30 s per
     * loop instead of polling, so queued data waits.
     */
    private static boolean STOP=false;
    private static Map<Long, ConcurrentLinkedQueue<APICallData>> apiDataMaps = new ConcurrentHashMap<>();
    private static Map<Long, APIDataReporterTask> runnableMaps = new ConcurrentHashMap<>();
    private static SetQueue<APIDataReporterTask> queue = new SetQueue<>();
    private static AtomicInteger totalSpanCount = new AtomicInteger(0);
    /**
     * Signatures that have already produced a metadata record.
     */
    private static Set<String> apiMetadataSet=new ConcurrentHashSet<>();
    private static Queue<APIMetaData> metaQueue = new ConcurrentLinkedQueue<>();
    /**
     * Counts discard events so that only every Nth one, N being the configured warn number, is
     * logged.
     */
    private static AtomicInteger logWarnCount = new AtomicInteger(0);
    /**
     * Turns true once a worker sees that the configured wait has passed since class load; until
     * then metadata records stay queued.
     */
    private static volatile boolean startMetadataReportFlag = false;

    static {

        long reportStartTime=System.currentTimeMillis();
        for (int i = 0; i < GovernConfigs.getReportThreadNum(); i++) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                       // With a wait of 60000 ms, the flag flips on the first loop after one
                       // minute.
                       if (!startMetadataReportFlag && System.currentTimeMillis() - reportStartTime > GovernConfigs.getApiMetadataReportWaitTime()) {
                            startMetadataReportFlag = true;
                        }
                       if(!STOP){
                           APIDataReporterTask runnable = queue.poll();
                           if (runnable != null) {
                               runnable.run();
                           }else{
                               TimeUnit.SECONDS.sleep(5);
                           }
                       } else {
                           TimeUnit.SECONDS.sleep(30);
                       }
                    } catch (Exception e) {
                        log.warn("APIDataReporter: run task of trace_span exception ", e);
                    }
                }
            }, "APIDataReporter-poll-" + i);
            t.setDaemon(true);
            t.start();
        }

        // Same cleanup as the span reporter: empty queues of thread ids missing from the set are
        // dropped along with their tasks.
        ThreadEndClear.addListener((threadidSet) -> {
            List<Long> remove = new ArrayList<>();
            apiDataMaps.forEach((k, v) -> {
                if (v.isEmpty() && (!threadidSet.contains(k))) {
                    remove.add(k);
                }
            });
            remove.forEach((k) -> {
                apiDataMaps.remove(k);
                runnableMaps.remove(k);
            });
        });
    }

    @Override
    public void report(InnerSpan span) {
        // Exceptions, including a missing or non-numeric collection time, are logged and the event
        // is dropped instead of reaching the caller.
        try {
            if(GovernConfigs.getApicallEnable()){
                STOP=false;
            }else{
                STOP=true;
                return;
            }
            APICallData apiCallData = spanConvertToApiBasicData(span);
            if(null==apiCallData){
                return;
            }
            long threadId = Thread.currentThread().getId();
            ConcurrentLinkedQueue<APICallData> apiDataQueue = apiDataMaps.computeIfAbsent(threadId, (key) -> {
                runnableMaps.put(threadId, new APIDataReporterTask(threadId));
                return new ConcurrentLinkedQueue();
            });
            queue.putIfAbsent(runnableMaps.get(threadId));
            // The queue cap is read from configuration on each call.
            int maxQueueSize = GovernConfigs.getReportQueueSize();
            if (totalSpanCount.get() < maxQueueSize) {
                apiDataQueue.add(apiCallData);
                totalSpanCount.incrementAndGet();
            } else {
                waitWhenFull(maxQueueSize, apiDataQueue, apiCallData);
            }
        } catch (Exception e) {
            log.error("APICallReporter report failure,The errorMessage is :" + e.getMessage(), e);
        }

    }


    /**
     * <P>定长队列处理</P>
     */
    private static void waitWhenFull(int maxQueueSize, ConcurrentLinkedQueue<APICallData> apiDataQueue, APICallData apiCallData) {

        if (GovernConfigs.isWait()) {
            while (totalSpanCount.get() >= maxQueueSize && GovernConfigs.isWait()) {
                // 3000 × 10000 ns is a 30 ms pause between checks.
                LockSupport.parkNanos(3000 * 10000L);// 30ms
            }
            apiDataQueue.add(apiCallData);
            totalSpanCount.incrementAndGet();
        } else {
            // Only the items polled here are subtracted, since a poller may take some of them
            // at the same time.
            int size = 0;
            while (apiDataQueue.poll() != null) {
                size++;
            }
            totalSpanCount.addAndGet(-1 * size);
            // With a warn number of 10, only every tenth discard is logged, and the counter then
            // restarts; no discard metric is kept here.
            if (logWarnCount.incrementAndGet() == GovernConfigs.getReportLogWarnNum()) {
                log.warn("APICallReporter:list is full and trace_span lost " + size + " spans");
                logWarnCount.set(0);
            }
        }

    }


    /**
     * <P>转换为API基础数据对象</P>
     */
    private static APICallData spanConvertToApiBasicData(InnerSpan span) {
        // Returns null for a null span or a span without an "APICall.type" tag, and report() then
        // sends nothing.
        if (span == null) {
            return null;
        }

        Map<String, String> tagMap = span.tags();
        // 如果是非API调用，直接返回
        if (null == tagMap || !tagMap.containsKey("APICall.type")) {
            return null;
        }
        
        String signature = tagMap.get("APICall.signature");
        // The size check runs before add, so the set can hold one more than the limit; add
        // returning false skips signatures already seen.
        if(apiMetadataSet.size() <= GovernConfigs.getApiMetadataCacheLimit() && apiMetadataSet.add(signature)){
             APIMetaData amd = new APIMetaData();
             amd.setType(tagMap.get("APICall.type"));
             amd.setServiceName(tagMap.get("APICall.serviceName"));
             amd.setMethodName(tagMap.get("APICall.methodName"));
             amd.setSignature(signature);
             amd.setAppId(tagMap.get("APICall.appId"));
             amd.setCloud(tagMap.get("APICall.cloud"));
             // Long.valueOf throws on a missing or non-numeric collection time, which aborts the
             // whole conversion.
             amd.setCollectionTime(Long.valueOf(tagMap.get("APICall.collectionTime")));
             metaQueue.offer(amd);
        }

        APICallData sr = new APICallData();
        sr.setType(tagMap.get("APICall.type"));
        sr.setTraceId(tagMap.get("APICall.traceId"));
        sr.setServiceName(tagMap.get("APICall.serviceName"));
        sr.setAppName(tagMap.get("APICall.appName"));
        sr.setDestInstance(tagMap.get("APICall.instanceId"));
        sr.setMethodName(tagMap.get("APICall.methodName"));
        sr.setSrcIp(tagMap.get("APICall.srcIp"));
        sr.setDestIp(tagMap.get("APICall.destIp"));
        sr.setSignature(signature);
        sr.setAppId(tagMap.get("APICall.appId"));
        sr.setCloud(tagMap.get("APICall.cloud"));
        sr.setCollectionTime(Long.valueOf(tagMap.get("APICall.collectionTime")));
        sr.setDurationMicros(Long.valueOf(String.valueOf(span.getAccumulatedMicros())));
        return sr;
    }


    /**
     * One task per reporting thread; batchSize is read when the task is created, so later
     * configuration changes don't affect existing tasks.
     */
    static class APIDataReporterTask implements Runnable {
        private long threadId;
        private int batchSize = GovernConfigs.getReportBatchSize();
        private List<APICallData> list = new ArrayList<>(batchSize);

        APIDataReporterTask(long threadId) {
            this.threadId = threadId;
        }

        @Override
        public void run() {
            ConcurrentLinkedQueue<APICallData> apiCallQueue = apiDataMaps.get(this.threadId);
            if (apiCallQueue == null || apiCallQueue.size() == 0) {
                return;
            }
            // Locking the thread's queue keeps two workers from running this task together and
            // sharing list.
            synchronized (apiCallQueue) {
                list.clear();
                int count = 0;
                try {
                    while (count++ < batchSize) {
                        APICallData apiCallData = apiCallQueue.poll();
                        if (apiCallData == null) {
                            break;
                        }
                        list.add(apiCallData);
                    }
                } finally {
                    int size = list.size();
                    if (size > 0) {
                        totalSpanCount.getAndAdd(-1 * size);
                        StorageReporterRegister.esReporter(list.toArray(new APICallData[size]));
                    }
                    // Items still left cause the task to be offered again, so the next batch
                    // follows.
                    if (!apiCallQueue.isEmpty()) {
                        queue.putIfAbsent(this);
                    }

                    // At most one metadata record per run: it goes to the DB reporter when the
                    // isDBConfigured system property is "true", otherwise to the MC reporter.
                    if (metaQueue.size() > 0 && startMetadataReportFlag) {
                        if ("true".equals(System.getProperty("isDBConfigured"))) {
                            StorageReporterRegister.dbReporter((GovernPoJo) metaQueue.poll());
                        } else {
                            StorageReporterRegister.mcReporter((GovernPoJo) metaQueue.poll());
                        }
                    }

                }
            }
        }
    }

}
