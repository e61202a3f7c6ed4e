/*
 * Gathers this node's figures from the JVM's management beans into an ordered map and writes it as
 * JSON. health() is shared with LoadBalanceMonitorHandler, which adds its own key to the map
 * returned here.
 */
package kd.bos.monitor.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.util.JSONUtils;

/**
 * This node's health (JSON): instance, heap used and max, live threads, deadlocked threads, system
 * load and uptime.
 */
public class NodeHealthHandler extends InnerHandler {

	public NodeHealthHandler(String context) {
		super(context);
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		writeJson(JSONUtils.toString(health()), exchange);
	}

	static Map<String, Object> health() {
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		// Null when no thread is deadlocked, which is counted as 0 below.
		long[] deadlocked = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("instanceId", MonitorConfig.getNodeInfo().getInstanceId());
		map.put("ip", MonitorConfig.getNodeInfo().getIp());
		map.put("heapUsed", heap.getUsed());
		// The JVM reports -1 here when the heap has no defined maximum.
		map.put("heapMax", heap.getMax());
		map.put("threads", ManagementFactory.getThreadMXBean().getThreadCount());
		map.put("deadlockedThreads", deadlocked == null ? 0 : deadlocked.length);
		// Negative when the platform cannot report a load average.
		map.put("systemLoad", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
		// Milliseconds since the JVM started.
		map.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
		return map;
	}
}
