/*
 * Serves the MQ monitor's page files by handing everything to MetricHandler.
 */
package kd.bos.monitor.mq.rabbit.handler;

import java.util.Map;

import kd.bos.monitor.metric.MetricHandler;

/**
 * The MQ monitor's page files under the class path folder root, with "{apiUrl}" set.
 */
public class RabbitmqResourceHandler extends MetricHandler {

	public RabbitmqResourceHandler(String root, String context, Map<String, String> variables) {
		// MetricHandler takes root last, after context and variables, so the order differs from
		// this constructor's.
		super(context, variables, root);
	}
}
