/*
 * Load-tests a pool on this node. It parses count, sleep and poolName, fetches or creates the
 * pool, and submits count sleeping tasks one by one. It then answers a JSON ApiResponse with the
 * pool name and how many tasks were accepted and refused. Counting happens at submission, so the
 * answer is sent while the accepted tasks may still be sleeping in the pool.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Tries a thread pool of this node: puts count tasks (10) that each take sleep ms (100) into the
 * pool poolName ("taskTest", made with 2 threads and a queue of 100 if missing) and answers how
 * many were taken and how many refused.
 */
public class ThreadPoolTaskHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = getParams(exchange, true);
        String poolName = StringUtils.isEmpty(params.get("poolName")) ? "taskTest" : params.get("poolName");
        ApiResponse<Map<String, Object>> response = new ApiResponse<>();
        try {
            // A non-numeric count or sleep raises NumberFormatException, answered as code 1. A
            // count of zero or below submits nothing and answers 0 submitted and 0 rejected.
            int count = StringUtils.isEmpty(params.get("count")) ? 10 : Integer.parseInt(params.get("count"));
            long sleep = StringUtils.isEmpty(params.get("sleep")) ? 100 : Long.parseLong(params.get("sleep"));
            ThreadPoolExecutor pool = ThreadPoolStrategyImpl.getOrCreate(poolName, 2, 0, 100);
            int submitted = 0;
            int rejected = 0;
            for (int i = 0; i < count; i++) {
                try {
                    // A refusal from execute is counted instead of ending the loop, so one run
                    // shows both how many tasks fit and how many overflowed.
                    pool.execute(() -> {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so the pool thread can see that it was
                            // interrupted while sleeping.
                            Thread.currentThread().interrupt();
                        }
                    });
                    submitted++;
                } catch (RejectedExecutionException e) {
                    rejected++;
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("poolName", poolName);
            data.put("submitted", submitted);
            data.put("rejected", rejected);
            response.setMsg("success");
            response.setData(data);
        } catch (NumberFormatException e) {
            response.setCode(1);
            response.setMsg("count and sleep must be numbers: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
