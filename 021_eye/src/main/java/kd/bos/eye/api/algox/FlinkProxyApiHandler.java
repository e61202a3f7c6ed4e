/*
 * Forwards a GET request to the cluster's monitor URL and writes the reply back as JSON. If any
 * step fails, it writes the exception stack trace as HTML instead.
 */
package kd.bos.eye.api.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;

import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.context.RequestContextCreator;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.EyeHttpClients;

/**
 * Proxy for algoxMonitor 与flink自带web server通信
 */
public class FlinkProxyApiHandler extends AbstractHttpHandler {

	private static final String PLACEHOLDER = "/algoxfp/";
	private static final int READTIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		try {
			URI uri = pExchange.getRequestURI();
			String reqPath = uri.getPath();

			int pos = reqPath.indexOf(PLACEHOLDER);
			//创建请求上下文
			RequestContextCreator.createForPreheat("0", "0");

			String monitorUrl = ClusterFactory.getFactory().getClusterClient().getMonitorUrl();

			// Everything after the first /algoxfp/ is appended to the monitor URL, e.g.
			// /eye/algoxfp/jobs/overview becomes <monitorUrl>/jobs/overview.
			reqPath = monitorUrl + "/" + reqPath.substring(pos + PLACEHOLDER.length());
			// The connect timeout is fixed at 5 seconds; the read timeout comes from
			// monitor.proxy.readtimeout in seconds, default 60.
			String response = EyeHttpClients.get(reqPath, null, 5 * 1000, READTIMEOUT * 1000);

			writeJson(response, pExchange);
		} catch (Exception e) {
			String html = ExceptionHandler.getExceptionStackTrace(e);
			writeHtml(html, pExchange);
		}
		pExchange.close();
	}
}
