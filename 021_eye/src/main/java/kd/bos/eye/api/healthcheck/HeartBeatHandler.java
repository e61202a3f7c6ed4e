/*
 * Answers a heartbeat request with a JSON ApiResponse. Its data names this node's instance and
 * app, gives the current wall-clock time in ms, and gives the JVM uptime from the runtime MXBean.
 */
package kd.bos.eye.api.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * The node's heartbeat: it answers with its instance, app, the time now and how long it has run (ms).
 */
public class HeartBeatHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// LinkedHashMap keeps the keys in insertion order, so the JSON lists them in the order
		// they are put.
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("instanceId", Instance.getInstanceId());
		data.put("appName", Instance.getAppName());
		data.put("time", System.currentTimeMillis());
		data.put("upTime", ManagementFactory.getRuntimeMXBean().getUptime());
		ApiResponse<Map<String, Object>> response = new ApiResponse<>();
		response.setMsg("success");
		response.setData(data);
		writeJson(JSONUtils.toString(response), exchange);
	}
}
