/*
 * Server-side bookkeeping per client instance. beginHandleRequest and endHandleRequest add and
 * drop request ids with a start time, which Pong reads through getProcessingList. Separately,
 * handleResponse buffers responses per client, getResponseList hands out copies and records when
 * the client last asked, and remove drops one response. A single scheduled thread discards the
 * buffer of any client that has not asked within the timeout.
 */
package com.alibaba.dubbo.remoting.exchange.support;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.remoting.exchange.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HandlingStatus {

    /**
     * 业务层正在处理的请求，[clientInstanceid, requestId, timestamp]
     */
    private static ConcurrentTable<String, Long, Long> processingRequest =new ConcurrentTable<String, Long, Long>();

    protected static final Logger logger = LoggerFactory.getLogger(HandlingStatus.class);

    public static final String DUBBOREQUESTIDKEY="RPC.RequestId";

    //此两个对象会被多线程访问，使用ConcurrentHashMap
    private static Map<String, List<Response>> responses;
    private static Map<String, Long> touchTime;

    static {
        ScheduledExecutorService es = Executors.newScheduledThreadPool(1);
        // First run 300 seconds after class load, then every 60 seconds.
        es.scheduleAtFixedRate(() -> removeExpiredClientResponse(), 300, 60, TimeUnit.SECONDS);
        responses = new ConcurrentHashMap<>();
        touchTime = new ConcurrentHashMap<>();
    }

    public static void receiveHandleRequest(String clientInstanceId, long rid){
        logger.info("receiveHandleRequest requestId:"+clientInstanceId+","+rid);
    }

    public static void beginHandleRequest(String clientInstanceId, long rid){
        logger.info("beginHandleRequest requestId:"+clientInstanceId+","+rid);
        // The start time is stored but only the keys are read back, by getProcessingList.
        processingRequest.put(clientInstanceId, rid, System.currentTimeMillis());
    }

    /**
     * 业务层处理完成后调用此方法表示处理结束了
     */
    public static void endHandleRequest(String clientInstanceId, long rid){
        logger.info("endHandleRequest requestId:"+clientInstanceId+","+rid);
        // Removes just the id; the client's row stays in the table, possibly empty.
        processingRequest.remove(clientInstanceId, rid);
    }

    public static void beginSyncResponse(String clientInstanceId, long rid){
        logger.info("beginSyncResponse requestId:"+clientInstanceId+","+rid);
    }

    public static Long[] getProcessingList(String clientInstanceId){
        Map<Long, Long> m = processingRequest.row(clientInstanceId);
        // Copies the current keys; a client with no row gets a new empty row and an empty array.
        return m.keySet().toArray(new Long[0]);
    }

    public static int getHandlingCount(){
        // Counts in-flight requests across every client.
        return processingRequest.size();
    }

    public static void handleResponse(String clientInstanceId, Response response){
        // The list is created on first use and is synchronized, so concurrent add and remove calls
        // are serialized.
        List<Response> responsels = getOrReplaceClientResponses(clientInstanceId);

        responsels.add(response);
    }

    public static List<Response> getResponseList(String clientInstanceId){
        // Recorded even when nothing is buffered; this timestamp is what keeps the client's buffer
        // from being expired.
        touchTime.put(clientInstanceId, System.currentTimeMillis());

        List<Response> responseLs = responses.get(clientInstanceId);
        if(responseLs==null || responseLs.size()==0){
            return Collections.emptyList();
        }
        // Returns a copy so callers can iterate while other threads add to or remove from the live
        // list.
        return new ArrayList<>(responseLs);
    }

    public static void remove(String clientInstanceId, Response r){
        // Like handleResponse, creates an empty list if the client has none yet.
        List<Response> responsels = getOrReplaceClientResponses(clientInstanceId);
        responsels.remove(r);
    }

    private static List<Response> getOrReplaceClientResponses(String clientInstanceId){
        return responses.computeIfAbsent(clientInstanceId,k->{return Collections.synchronizedList(new ArrayList<Response>());});
    }

    /**
     * 默认半个小时（dubbo.client.resend.timeout配置）客户端没有重新握手，则认为客户端已经彻底完成重启，则清空服务端保存的数据
     */
    private static void removeExpiredClientResponse(){
        // Read from a system property on every run; the default 1800*1000 is 1,800,000 ms, thirty
        // minutes.
        long timeout=Integer.getInteger("dubbo.client.resend.timeout",1800*1000);
        touchTime.forEach((k,v)->{
            // Example: last touch at t, check at t+1,900,000 ms, the difference exceeds 1,800,000
            // and the buffer is removed. A client that never called getResponseList has no touch
            // time and is never removed here.
            if(System.currentTimeMillis()-v> timeout){
                responses.remove(k);
            }
        });
    }

}
