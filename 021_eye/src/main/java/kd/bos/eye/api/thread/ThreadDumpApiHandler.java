/*
 * Builds this node's thread dump from ThreadMXBean. handle0 turns it into JSON: a total, counts
 * per state, deadlocked ids and one map per thread. stackTrace() lays out a thread's frames with
 * lock lines placed the way jstack does. dumpText() reuses stackTrace() to produce a plain-text
 * dump for ThreadDumpOutHandler.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * This node's threads as JSON: the count per state, the dead-locked thread ids, and each thread
 * with its state, lock, CPU time (ms) and stack.
 */
public class ThreadDumpApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Both flags ask for locked monitors and synchronizers; stackTrace() needs the monitors to
        // place its "locked" lines.
        ThreadInfo[] infos = bean.dumpAllThreads(true, true);
        // A TreeMap, so states come out in alphabetical order.
        Map<String, Integer> stateCount = new TreeMap<>();
        List<Map<String, Object>> threads = new ArrayList<>(infos.length);
        for (ThreadInfo info : infos) {
            stateCount.merge(info.getThreadState().name(), 1, Integer::sum);
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("threadId", info.getThreadId());
            t.put("threadName", info.getThreadName());
            t.put("threadState", info.getThreadState().name());
            t.put("lockName", info.getLockName());
            t.put("lockOwnerName", info.getLockOwnerName());
            t.put("blockedCount", info.getBlockedCount());
            t.put("waitedCount", info.getWaitedCount());
            // Reports -1 when CPU timing is off. getThreadCpuTime also returns -1 for a thread
            // that has ended since the dump.
            long cpu = bean.isThreadCpuTimeEnabled() ? bean.getThreadCpuTime(info.getThreadId()) : -1;
            // Nanoseconds are truncated to milliseconds; for example, 2,500,000 ns gives 2. A -1
            // stays -1.
            t.put("cpuTime", cpu < 0 ? -1 : cpu / 1000000);
            t.put("stackTrace", stackTrace(info));
            threads.add(t);
        }
        // findDeadlockedThreads returns null when there is no deadlock; that is replaced with an
        // empty array so the JSON always holds an array.
        long[] deadLocked = bean.findDeadlockedThreads();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("total", infos.length);
        data.put("stateCount", stateCount);
        data.put("deadLockThreadIds", deadLocked == null ? new long[0] : deadLocked);
        data.put("threads", threads);
        ApiResponse<Map<String, Object>> response = new ApiResponse<>();
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Builds one line per frame, prefixed "at". The lock being waited on is listed only after the
     * top frame. Each monitor follows the frame at its locked depth; for example, a monitor at
     * depth 2 follows the third frame.
     */
    static List<String> stackTrace(ThreadInfo info) {
        StackTraceElement[] stack = info.getStackTrace();
        List<String> lines = new ArrayList<>(stack.length);
        MonitorInfo[] monitors = info.getLockedMonitors();
        for (int i = 0; i < stack.length; i++) {
            lines.add("at " + stack[i]);
            if (i == 0 && info.getLockInfo() != null) {
                lines.add("- waiting on " + info.getLockInfo());
            }
            for (MonitorInfo mi : monitors) {
                if (mi.getLockedStackDepth() == i) {
                    lines.add("- locked " + mi);
                }
            }
        }
        return lines;
    }

    /**
     * The whole dump as text, like jstack's.
     */
    static String dumpText() {
        // Takes its own fresh dump, so it does not match a JSON dump taken at another moment.
        StringBuilder sb = new StringBuilder();
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            // Header per thread: quoted name, id and state, plus the lock owner when there is one.
            sb.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId()).append(' ')
                    .append(info.getThreadState());
            if (info.getLockOwnerName() != null) {
                sb.append(" owned by \"").append(info.getLockOwnerName()).append('"');
            }
            sb.append('\n');
            for (String line : stackTrace(info)) {
                sb.append('\t').append(line).append('\n');
            }
            // Ownable synchronizers such as ReentrantLock have no stack depth, so they are listed
            // after the whole stack.
            LockInfo[] synchronizers = info.getLockedSynchronizers();
            for (LockInfo li : synchronizers) {
                sb.append("\t- locked ").append(li).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
