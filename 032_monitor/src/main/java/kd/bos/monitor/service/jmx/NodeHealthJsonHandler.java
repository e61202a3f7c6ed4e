/*
 * Returns the chart settings file of the node health page as JSON, read again from the class path
 * on every request.
 */
package kd.bos.monitor.service.jmx;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.TemplateUtil;

/**
 * The chart settings of the node health page (/bos-monitor/jmx/nodehealthchartconfig.json).
 */
public class NodeHealthJsonHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// An absent file reads as "" and is still sent as JSON.
		writeJson(TemplateUtil.loadTemplate("/bos-monitor/jmx/nodehealthchartconfig.json"), exchange);
	}
}
