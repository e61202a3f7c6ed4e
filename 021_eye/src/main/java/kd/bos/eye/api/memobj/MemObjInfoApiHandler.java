/*
 * Reports this JVM's memory as JSON. handle0 gathers heap, non-heap and per-pool usage from the
 * platform MXBeans, then asks the DiagnosticCommand MBean for a class histogram and parses its
 * text into rows. LinkedHashMaps keep insertion order, so fields and pools appear in a fixed
 * order. Any failure yields code 1 with the full stack trace as the message.
 */
package kd.bos.eye.api.memobj;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.util.JSONUtils;

/**
 * This node's memory: heap, non-heap and each memory pool, and the heap by class (the JVM's class
 * histogram: instances and bytes per class, largest first); live=1 counts only reachable objects
 * (after a full GC).
 */
public class MemObjInfoApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Map<String, Object>> response = new ApiResponse<>();
        try {
            // Only the exact value 1 selects live objects; a missing or any other value gives the
            // histogram of all objects.
            boolean live = "1".equals(getParams(exchange, true).get("live"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("heap", usage(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()));
            data.put("nonHeap", usage(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()));
            Map<String, Object> pools = new LinkedHashMap<>();
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                // Pool names as the JVM reports them become the keys, so the set of pools depends
                // on the garbage collector in use.
                pools.put(pool.getName(), usage(pool.getUsage()));
            }
            data.put("pools", pools);
            data.put("objects", classHistogram(live));
            response.setMsg("success");
            response.setData(data);
        } catch (Exception e) {
            response.setCode(1);
            response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Copies the four MemoryUsage figures in bytes; max is -1 when the pool has no defined limit.
     */
    private static Map<String, Long> usage(MemoryUsage u) {
        Map<String, Long> map = new LinkedHashMap<>(4);
        map.put("init", u.getInit());
        map.put("used", u.getUsed());
        map.put("committed", u.getCommitted());
        map.put("max", u.getMax());
        return map;
    }

    /**
     * Rows of the histogram text "num: instances bytes class name".
     */
    static List<Map<String, Object>> classHistogram(boolean live) throws Exception {
        // With no option the command counts only reachable objects, which forces a full GC first;
        // -all skips that and includes unreachable ones.
        String[] args = live ? new String[0] : new String[] {"-all"};
        // The operation is invoked by name with one String[] argument, so the signature array must
        // name String[] for the MBean server to match it.
        String text = (String) ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.sun.management:type=DiagnosticCommand"), "gcClassHistogram",
                new Object[] {args}, new String[] {String[].class.getName()});
        List<Map<String, Object>> rows = new ArrayList<>();
        // Example: the line "   1:   1200   48000  java.lang.String" gives num 1, instances 1200,
        // bytes 48000 and className java.lang.String; any tokens after the class name are dropped.
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            // Skips the header, the separator and the closing total line, none of which begin with
            // a token ending in a colon.
            if (parts.length < 4 || !parts[0].endsWith(":")) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(4);
            // Strips the trailing colon before parsing the rank.
            row.put("num", Integer.parseInt(parts[0].substring(0, parts[0].length() - 1)));
            row.put("instances", Long.parseLong(parts[1]));
            row.put("bytes", Long.parseLong(parts[2]));
            row.put("className", parts[3]);
            rows.add(row);
        }
        return rows;
    }
}
