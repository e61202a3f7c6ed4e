/*
 * A MetricHandler with no variables, so its html files are sent unchanged.
 */
package kd.bos.monitor.auth;

import java.util.Collections;

import kd.bos.monitor.metric.MetricHandler;

/**
 * The login page's files under the class path folder root.
 */
public class LoginResourceHandler extends MetricHandler {

	public LoginResourceHandler(String root, String context) {
		super(context, Collections.emptyMap(), root);
	}
}
