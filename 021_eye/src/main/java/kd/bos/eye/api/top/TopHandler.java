/*
 * Samples per-thread CPU time through ThreadMXBean twice, one second apart, and ranks threads by
 * the CPU they used in between. It then adds names, states, short stacks and process and system
 * load. handle0 chooses between the local sample and the cluster view by the request path. cluster
 * walks the configured node list: it samples its own node directly and asks every other node over
 * HTTP with the proxy header, keeping any failure beside that node. Both paths block for at least
 * the one-second sample.
 */
package kd.bos.eye.api.top;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * "top" of the node's threads: the threads that used the most CPU in one second, with their
 * share of one CPU (%), state and top stack frames, and the process and system load.
 * On the ...ToCluster path it asks every node's topCommand and answers the list of their results.
 */
public class TopHandler extends AbstractHttpHandler {

    private static final String NODE_PATH = "/monitor/goldeye/topCommand";
    private static final long SAMPLE_MILLIS = 1000;
    private static final int TOP_THREADS = 20;
    private static final int STACK_DEPTH = 5;
    /**
     * Read timeout for the per-node calls, in seconds; it is multiplied by 1000 where it is used.
     * A non-numeric property makes class initialization fail.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10"));

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setMsg("success");
        try {
            if (exchange.getRequestURI().getPath().endsWith("ToCluster")) {
                response.setData(cluster());
            } else {
                response.setData(top());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            response.setCode(1);
            response.setMsg(String.valueOf(e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    static Map<String, Object> top() throws InterruptedException {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        Map<Long, Long> before = new HashMap<>();
        for (long id : bean.getAllThreadIds()) {
            before.put(id, bean.getThreadCpuTime(id));
        }
        long start = System.nanoTime();
        Thread.sleep(SAMPLE_MILLIS);
        // The elapsed time is measured rather than assumed to be SAMPLE_MILLIS, because the sleep
        // can overrun.
        long elapsed = System.nanoTime() - start;
        List<Map<String, Object>> threads = new ArrayList<>();
        for (long id : bean.getAllThreadIds()) {
            long cpu = bean.getThreadCpuTime(id);
            // getThreadCpuTime answers -1 for a thread that has ended or when CPU time measurement
            // is unavailable, so such threads are left out.
            if (cpu < 0) {
                continue;
            }
            // A thread started during the window has no earlier entry, so all of its CPU time
            // counts as used.
            long used = cpu - before.getOrDefault(id, 0L);
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("threadId", id);
            // Gives the percent of one CPU, rounded to two decimals. For example, 250,000,000 ns
            // used over 1,000,000,000 ns elapsed gives round(2500)/100 = 25.0. cpuTime is the
            // thread's total CPU time in milliseconds.
            t.put("cpuUsage", Math.round(used * 10000.0 / elapsed) / 100.0);
            t.put("cpuTime", cpu / 1000000);
            threads.add(t);
        }
        threads.sort((a, b) -> Double.compare((Double) b.get("cpuUsage"), (Double) a.get("cpuUsage")));
        if (threads.size() > TOP_THREADS) {
            // Copies the first 20 entries so the kept list does not stay a view over the full one.
            threads = new ArrayList<>(threads.subList(0, TOP_THREADS));
        }
        for (Map<String, Object> t : threads) {
            ThreadInfo info = bean.getThreadInfo((Long) t.get("threadId"), STACK_DEPTH);
            // A thread can end between sampling and this lookup; getThreadInfo then gives null,
            // and the entry keeps only its id and CPU figures.
            if (info != null) {
                t.put("threadName", info.getThreadName());
                t.put("threadState", info.getThreadState().name());
                List<String> stack = new ArrayList<>();
                for (StackTraceElement e : info.getStackTrace()) {
                    stack.add(e.toString());
                }
                t.put("stackTrace", stack);
            }
        }
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("instanceId", Instance.getInstanceId());
        data.put("appName", Instance.getAppName());
        data.put("availableProcessors", os.getAvailableProcessors());
        data.put("systemLoadAverage", os.getSystemLoadAverage());
        // Process CPU load comes only from the com.sun.management extension, so the key is absent
        // on JVMs without it.
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            data.put("processCpuLoad", ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad());
        }
        data.put("threadCount", bean.getThreadCount());
        data.put("threads", threads);
        return data;
    }

    /**
     * Each node's answer (or its error) under its instance id, app and ip.
     */
    private static List<Map<String, Object>> cluster() throws InterruptedException {
        Map<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (EyeNodeInfo node : EyeConfig.getSortedNodeList()) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("instanceId", node.getInstanceId());
            n.put("appName", node.getAppName());
            n.put("ip", node.getIp());
            // The own node is sampled in-process rather than over HTTP. An interruption here
            // aborts the whole cluster answer.
            if (Instance.getInstanceId().equals(node.getInstanceId())) {
                n.put("data", top());
            } else {
                try {
                    // Nodes are asked one after another, with a 3 s connect timeout. Each remote
                    // call takes at least that node's one-second sample, so the total time grows
                    // with the node count.
                    String json = EyeHttpClients.get(node.getMonitorUrl(false) + NODE_PATH, proxyHeader, 3000, READ_TIME_OUT * 1000);
                    // Keeps only the data member of the node's ApiResponse, so a remote error
                    // message is dropped and data may be null.
                    n.put("data", ((Map<?, ?>) JSONUtils.cast(json, Map.class)).get("data"));
                } catch (Exception e) {
                    n.put("error", String.valueOf(e.getMessage()));
                }
            }
            nodes.add(n);
        }
        return nodes;
    }
}
