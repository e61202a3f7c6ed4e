/*
 * Serves a chart configuration as JSON over HTTP. It loads a base template and puts one ES chart
 * block per pool key from ThreadPoolBulkStats in place of the {es} placeholder. It then checks
 * that the result parses as JSON and writes it as UTF-8 with status 202.
 */
package kd.bos.eye.api.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.postfunction.es.ThreadPoolBulkStats;
import kd.bos.eye.util.TemplateUtil;

import org.json.simple.parser.JSONParser;

public class ElkChartJsonHandler extends AbstractHttpHandler {

	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		byte[] response = getJson();
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(202, response.length);
		exchange.getResponseBody().write(response);
		exchange.close();
	}

	private byte[] getJson() throws IOException {
		String json = TemplateUtil.loadTemplate("/bos-eye/jmx/elkchartconfig.json");
		try {
			String esjson = appendESJson();
			if (esjson.length() > 0) {
				// The leading comma separates the inserted blocks from whatever comes before the
				// placeholder; with no pools the placeholder is just removed.
				json = json.replaceAll("\\{es\\}", "," + esjson);
			} else {
				json = json.replaceAll("\\{es\\}", "");
			}
			// Parsed only to check that the text is valid JSON; the parse result is discarded.
			new JSONParser().parse(json);
			return json.getBytes("UTF-8");
		} catch (IOException ex) {
			// IOExceptions pass through unchanged, while any other failure, such as a parse error,
			// is wrapped in an IOException.
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Parse json error.", ex);
		}
	}

	private String appendESJson() {
		String esjson = TemplateUtil.loadTemplate("/bos-eye/jmx/eschart.json");
		StringBuilder builder = new StringBuilder();
		// Each pool key fills {url} in its own copy of the ES template, and blocks are joined by
		// commas in the key set's iteration order.
		ThreadPoolBulkStats.getPools().keySet().forEach(x -> {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(esjson.replaceAll("\\{url\\}", x));
		});
		return builder.toString();
	}
}
