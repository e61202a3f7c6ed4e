/*
 * Serves the monitor's chart configuration as JSON. It reads the monitor.chartconfig system
 * property when set, otherwise a bundled template. Either way, when the JVM uses G1 it swaps the
 * parallel-collector names for the G1 names. It then checks that the text parses and replies as
 * UTF-8 with status 202.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.TemplateUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChartJsonHandler extends AbstractHttpHandler {

	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		byte[] response = getJson();
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(202, response.length);
		exchange.getResponseBody().write(response);
		exchange.close();
	}

	private byte[] getJson() throws IOException {
		String json = System.getProperty("monitor.chartconfig");
		// A value in the system property takes precedence over the template and goes through the
		// same rewrite and validation.
		if (json != null) {
			json = replaceGCType(json);
			try {
				new JSONParser().parse(json);
				return json.getBytes("UTF-8");
			} catch (ParseException e) {
				// Parse failures are reported to the caller as an IOException that carries the
				// parser's message.
				throw new IOException(e.getMessage(), e);
			}
		}
		
		json = TemplateUtil.loadTemplate("/bos-eye/jmx/chartconfig.json");
		
		
		json = replaceGCType(json);
		try {
			new JSONParser().parse(json);
			return json.getBytes("UTF-8");
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private String replaceGCType(String json) {
		String[] gcTypes = getGCTypes();
		// The rewrite runs only when "PS Scavenge" appears, and then replaces it with the
		// young-generation name and "PS MarkSweep" with the old-generation name.
		if (gcTypes != null && json.contains("PS Scavenge")) {
			json = json.replace("PS Scavenge", gcTypes[0]);
			json = json.replace("PS MarkSweep", gcTypes[1]);
		}
		return json;
	}
	
	/**
	 * Returns the G1 young and old collector names as soon as any collector's name contains "G1",
	 * and otherwise returns null, which leaves the JSON unchanged.
	 */
	private String[] getGCTypes() {
		List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
			if (gcMxBean.getName().contains("G1")) {
				return new String[]{"G1 Young Generation", "G1 Old Generation"};
			}
		}
		return null;
	}
}
