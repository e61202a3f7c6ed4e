/*
 * Serves the metric chart pages by handing every request to a MetricHandler built once from the
 * context path, the variables to fill in and the class path root.
 */
package kd.bos.eye.api.metric;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;

/**
 * The metric (JMX chart) pages from the class path folder root, served by the node monitor's
 * MetricHandler: "{name}" in the .html files becomes the value of that variable (the Jolokia,
 * chart JSON and JMX proxy URLs).
 */
public class MetricApiHandler extends AbstractHttpHandler {

	/**
	 * Built in the constructor and reused for all requests, so its variables are fixed when the
	 * handler is created.
	 */
	private final MetricHandler pages;

	public MetricApiHandler(String context, Map<String, String> variables, String root) {
		this.pages = new MetricHandler(context, variables, root);
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		pages.handle(exchange);
	}
}
