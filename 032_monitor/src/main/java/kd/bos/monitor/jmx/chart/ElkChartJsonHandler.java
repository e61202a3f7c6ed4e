/*
 * Loads the chart template and empties its "{es}" slot, then sends it through writeJson with
 * status 202; a template that fails to load becomes a 500 from the base handler.
 */
package kd.bos.monitor.jmx.chart;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.TemplateUtil;

/**
 * The chart settings of the ELK page (/bos-monitor/jmx/elkchartconfig.json); the Elasticsearch
 * bulk pools' charts go in at "{es}", and this node has none.
 */
public class ElkChartJsonHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		writeJson(TemplateUtil.loadTemplate("/bos-monitor/jmx/elkchartconfig.json").replace("{es}", ""), exchange);
	}
}
