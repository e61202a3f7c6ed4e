/*
 * Renders the classic cluster-monitor home page as one HTML document and sends it back for the
 * incoming HTTP exchange. handle0 reads every registered node's JSON record from ZooKeeper and
 * sorts the nodes by start time. It groups them by app name and writes one table per app, with a
 * row per node holding details and action links. The action links are built by the create*Url
 * helpers, and most are wrapped by createProxyUrl so the browser reaches each node through the
 * local proxy endpoint. For guest users, each action is checked against an exclusion set taken
 * from a system property.
 */
package kd.bos.monitor.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.OperationContextCreator;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.auth.Auther;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.TemplateUtil;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.resource.Resources;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ClassicHomeHandler extends AbstractHttpHandler {

	private static final Log logger = LogFactory.getLog(ClassicHomeHandler.class);

	/**
	 * Loaded once in the static initializer and printed as-is below the app tables when a cluster
	 * name is known.
	 */
	private static String TRACELOGFORMTEMPLATE;

	/**
	 * Template loaded once at class initialization; its {zipkinUrl} placeholder is filled per
	 * request by renderTraceZipkinForm.
	 */
	private static String TRACEZIPKINFORMTEMPLATE;

	/**
	 * Closes a single-quoted href attribute and makes the link open in a new tab, so every use
	 * must follow a URL that began with "<a href='".
	 */
	private static final String TARGET_BLANK = "' target='_blank'>";

	/**
	 * Starts an action link with a "|" separator, so it is used for every action after the first.
	 */
	private static final String SPAN_HREF = "|<span><a href='";

	private static final String A_SPAN = "</a></span> ";

	private static final String MAGIC = ")&baseurl=";

	private static final String UTF8 = "UTF-8";

	private static final String TD_SUF = "</td>";

	static {
		TRACELOGFORMTEMPLATE = TemplateUtil.loadTemplate("/bos-monitor/log/tracelogform.template");
		TRACEZIPKINFORMTEMPLATE = TemplateUtil.loadTemplate("/bos-monitor/log/tracezipkinform.template");
	}

	@Override
	public void handle0(HttpExchange exchange) throws IOException {

		// 已重定向到404时直接返回
		boolean disable = ClassicTo404.redirectTo404(exchange);
		if (disable) {
			return;
		}

		String urlHost = UrlUtils.getHomeUrl(exchange, null);
		// The whole page is buffered in memory first so its exact UTF-8 byte length is known
		// before the response headers go out.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		OperationContextCreator.getOrCreateForBos();
		try {
			List<NodeInfo> serverNodes = getSortedNodeInfos();

			String clusterName = Instance.getClusterName();
			// With a cluster name the page gets the cluster-wide navigation bar, the app log-query
			// links and both trace forms; without one, only the grouped node tables are rendered.
			if (clusterName != null) {
				pw.println(
						"<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><meta http-equiv='pragma' content='no-cache'><meta http-equiv='cache-control' content='no-cache'><meta http-equiv='expires' content='0'><meta http-equiv='X-UA-Compatible' content='IE=EmulateIE9'/><title>"
								+ Resources.getString("集群监控", "HomeHandler_0", "bos-monitor") + "</title></head></html>");
				pw.println("<font face=\"Helvetica Neue\"><center><h1>"
						+ Resources.getString("集群监控(", "HomeHandler_1", "bos-monitor") + clusterName + ")</h1></center>");
				pw.println("<div>");
				pw.println("<a href='" + createLogQueryUrl(clusterName, urlHost)
						+ Resources.getString("' target='_blank'>日志查询(集群范围)</a>", "HomeHandler_2", "bos-monitor"));
				pw.println(
						"<span>|</span> <a href='newthreaddump" + Resources.getString("' target='_blank'>堆栈查询(集群范围)</a>",
								"HomeHandler_15", "bos-monitor"));
				pw.println(
						"<span>|</span> <a href='clusternodehealth"
								+ Resources.getString("' target='_blank'>健康状况(集群)</a>", "HomeHandler_16", "bos-monitor"));
				pw.println(
						"<span>|</span> <a href='servicecatalog" + Resources.getString("' target='_blank'>服务目录</a>",
								"HomeHandler_17", "bos-monitor"));
				String zipkinUrl = System.getProperty("monitor.zipkin.url");
				// The Zipkin call-chain link is shown only when the monitor.zipkin.url property is
				// set; the link itself points at the relative path tc/.
				if (zipkinUrl != null) {
					if (!zipkinUrl.endsWith("/")) {
						zipkinUrl = zipkinUrl + "/";
					}
					pw.println(
							Resources.getString("<span>|</span> <a href='tc/' target='_blank'>查看调用链</a>", "HomeHandler_3", "bos-monitor"));
				}
				pw.println(Resources.getString("<span>|</span> <a href='rabbit' target='_blank'>MQ监控</a>", "HomeHandler_4",
						"bos-monitor"));
				pw.println(Resources.getString("<span>|</span> <a href='redis' target='_blank'>redis监控</a>", "HomeHandler_5",
						"bos-monitor"));
				pw.println("</div>");
				pw.println("<br/>");
				// TreeMap keeps app sections in alphabetical order, while nodes inside each list
				// keep the start-time order from getSortedNodeInfos; nodes with no app name are
				// left out of the page.
				TreeMap<String, List<NodeInfo>> map = new TreeMap<>();
				for (NodeInfo nodeInfo : serverNodes) {
					String appName = nodeInfo.getAppName();
					if (appName == null) {
						continue;
					}
					List<NodeInfo> list = map.get(appName);
					if (list == null) {
						list = new ArrayList<>();
						map.put(appName, list);
					}
					list.add(nodeInfo);
				}
				for (Map.Entry<String, List<NodeInfo>> entry : map.entrySet()) {
					renderAppName(pw, clusterName, entry.getKey(), entry.getValue(), urlHost,
							Auther.isGuestUser(exchange));
				}
				renderTraceLogForm(pw);
				String reqPath = exchange.getRequestURI().getPath();
				// The form is filled with this request's own path, not the Zipkin property.
				renderTraceZipkinForm(pw, reqPath);

				pw.println("</font>");
			} else {
				pw.println("<font face=\"Helvetica Neue\"><title>"
						+ Resources.getString("集群监控", "HomeHandler_0", "bos-monitor") + "</title>");
				pw.println("<center><h1>" + Resources.getString("集群监控</h1></center>", "HomeHandler_6", "bos-monitor"));
				pw.println("<br/>");
				TreeMap<String, List<NodeInfo>> map = new TreeMap<>();
				for (NodeInfo nodeInfo : serverNodes) {
					String appName = nodeInfo.getAppName();
					if (appName == null) {
						continue;
					}
					List<NodeInfo> list = map.get(appName);
					if (list == null) {
						list = new ArrayList<>();
						map.put(appName, list);
					}
					list.add(nodeInfo);
				}
				for (Map.Entry<String, List<NodeInfo>> entry : map.entrySet()) {
					renderAppName(pw, clusterName, entry.getKey(), entry.getValue(), urlHost,
							Auther.isGuestUser(exchange));
				}
				pw.println("</font>");
			}
			String str = sw.toString();
			byte[] bytes = str.getBytes(UTF8);

			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// Status 202 is sent with the buffered byte count, so the body written next must be
			// exactly these bytes.
			exchange.sendResponseHeaders(202, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		} catch (Exception t) {
			logger.error("classic home exception", t);
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		}
	}

	/**
	 * Fills the Zipkin form template with the given path, minus one trailing slash and
	 * HTML-escaped, e.g. "/monitor/" becomes "/monitor". A null path prints a localized hint to
	 * configure monitor.zipkin.url instead.
	 */
	private void renderTraceZipkinForm(PrintWriter pw, String contextPath) {

		String url = contextPath;
		if (url != null) {
			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			pw.println(TRACEZIPKINFORMTEMPLATE.replace("{zipkinUrl}", escapeHtml(url)));
		} else {
			String message = Resources.getString("<div>请配置", "HomeHandler_7", "bos-monitor") + "monitor.zipkin.url"
					+ Resources.getString("以查看调用链</div>", "HomeHandler_8", "bos-monitor");
			pw.println(message);
		}
	}

	/**
	 * Replaces the five HTML-significant characters with entities, e.g. "a'<b" becomes
	 * "a&#39;&lt;b"; other characters are copied unchanged. The argument must be non-null, since
	 * its length is read first.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void renderTraceLogForm(PrintWriter pw) {
		pw.println(TRACELOGFORMTEMPLATE);
	}

	/**
	 * Builds the plain-text Detail cell as comma-separated "label:value" pairs. Start time and
	 * host IP always appear. The web port appears only when present. The service port and the
	 * Dubbo and MQ registration flags appear only when a service port is present.
	 */
	private String createDetailHtml(NodeInfo nodeInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("startAt:").append(nodeInfo.getStartTime());
		sb.append(",hostIp:").append(nodeInfo.getHostIp());
		if (nodeInfo.getWebPort() != null) {
			sb.append(",web port:").append(nodeInfo.getWebPort());
		}
		if (nodeInfo.getMservicePort() != null) {
			sb.append(",service port:").append(nodeInfo.getMservicePort());
			sb.append(",registerDubboZk:").append(nodeInfo.isDubboRegister());
			sb.append(",registerMQConsumer:").append(nodeInfo.isMqConsumerRegister());
		}
		return sb.toString();
	}

	/**
	 * Path on the node's own monitor with a localized title such as "(ip/instanceId)" plus the
	 * node's base URL; createProxyUrl then encodes the whole thing into one proxy parameter.
	 */
	private String createMetricUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/metric?title="
				+ Resources.getString("指标监控(", "HomeHandler_9", "bos-monitor") + nodeInfo.getIp() + "/"
				+ nodeInfo.getInstanceId() + MAGIC + nodeInfo.getMonitorUrl(false);
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	/**
	 * Unlike most actions, this link does not use the proxy endpoint. It points at the local algox
	 * page, whose server parameter is the URL-encoded proxy2 route to the node's host IP and host
	 * monitor port. It returns an empty href if encoding fails.
	 */
	private String createAlgoXUrl(NodeInfo nodeInfo, String urlHost) {
		try {
			String flinkServer = URLEncoder
					.encode(urlHost + "proxy2/abc/" + nodeInfo.getHostIp() + ":" + nodeInfo.getHostMonitorPort()
							+ "/monitor0/algoxfp/", UTF8);
			return urlHost + "algox/index?server=" + flinkServer;

		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException", e);
		}
		return "";
	}

	private String createPoolUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/metric-pool?title="
				+ Resources.getString("连接池监控(", "HomeHandler_10", "bos-monitor") + nodeInfo.getIp() + "/"
				+ nodeInfo.getInstanceId() + MAGIC + nodeInfo.getMonitorUrl(false);
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createElkUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/metric-elk?title="
				+ Resources.getString("elk数据监控(", "HomeHandler_11", "bos-monitor") + nodeInfo.getIp() + "/"
				+ nodeInfo.getInstanceId() + MAGIC + nodeInfo.getMonitorUrl(false);
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createDataSourceUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/datasource";
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createThreadCpuThreadUrl(NodeInfo nodeInfo, String urlHost) {
		// The title is closed with ")" directly because this URL carries no baseurl parameter.
		String url = "/monitor0/top?title=" + Resources.getString("cpu采集(", "HomeHandler_12", "bos-monitor") + nodeInfo.getIp() + "/"
				+ nodeInfo.getInstanceId() + ")";
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createMeminfoUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/meminfo?title=" + Resources.getString("内存对象信息(", "HomeHandler_13", "bos-monitor") + nodeInfo.getIp() + "/"
				+ nodeInfo.getInstanceId() + MAGIC + nodeInfo.getMonitorUrl(false) + "&live=0";
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createSpeedTestUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/speedtest";
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createLBMonitor(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/nodehealthcharts?title=" + Resources.getString("健康负载监控(", "HomeHandler_20", "bos-monitor") + nodeInfo.getIp()
				+ "/" + nodeInfo.getInstanceId() + MAGIC + nodeInfo.getMonitorUrl(false);
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createDLockUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/dlock";
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createThreaddumpUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/threaddump";
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	/**
	 * sName selects the service operation; createActionHtml passes servicestatus, pauseservice or
	 * resumeservice.
	 */
	private String createServiceUrl(NodeInfo nodeInfo, String urlHost, String sName) {
		String url = "/monitor0/service/" + sName;
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	private String createSystemPropertiesUrl(NodeInfo nodeInfo, String urlHost) {
		String url = "/monitor0/systemproperties";
		return createProxyUrl(nodeInfo, url, urlHost);
	}

	/**
	 * Cluster-wide query: no appName or instanceId parameter is added.
	 */
	private String createLogQueryUrl(String clusterName, String urlHost) {
		return createLogQueryUrl(clusterName, null, urlHost);
	}

	private String createLogQueryUrl(String clusterName, String appName, String urlHost) {
		return createLogQueryUrl(clusterName, appName, null, urlHost);
	}

	/**
	 * Builds a relative logquery URL, adding appName and instanceId only when given, e.g. cluster
	 * "c1", app "a", no node gives "logquery?clusterName=c1&appName=a". urlHost is accepted but
	 * not used in the result.
	 */
	private String createLogQueryUrl(String clusterName, String appName, NodeInfo nodeInfo, String urlHost) {
		String url = "logquery?clusterName=" + clusterName;
		if (appName != null) {
			url = url + "&appName=" + appName;
		}
		if (nodeInfo != null) {
			url = url + "&instanceId=" + nodeInfo.getInstanceId();
		}
		return url;
	}

	private String createProxyUrl(NodeInfo nodeInfo, String url, String urlHost) {
		StringBuilder sb = new StringBuilder("proxy?");
		try {
			String proxyurl = URLEncoder.encode(nodeInfo.getMonitorUrl(false) + url, UTF8);
			sb.append("url=").append(proxyurl);
		} catch (UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException", e);
		}
		return sb.toString();
	}

	/**
	 * Builds the Actions cell. Each action is shown to non-guests, and to guests only if it is not
	 * in the exclusion set. The node log-query link also needs a non-null cluster name. Link order
	 * here is the order shown on the page.
	 */
	private String createActionHtml(String clusterName, String appName, NodeInfo nodeInfo, String urlHost,
			boolean isGuest) {

		StringBuilder sb = new StringBuilder("<div>");
		// Rebuilt on every call, so a change to the system property takes effect on the next row
		// rendered.
		Set<ActionEnum> guestExcludeActions = guestExcludeActions();
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.THREADSTACK)) {
			// The first action carries no "|" prefix; if a guest has it excluded, the first
			// visible link begins with a separator.
			sb.append("<span><a href='").append(createThreaddumpUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.THREADSTACK.getName()).append("</a></span>");
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.SYSTEMATTRIBUTES)) {
			sb.append(SPAN_HREF).append(createSystemPropertiesUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.SYSTEMATTRIBUTES.getName()).append("</a></span>");
		}
		if (clusterName != null && (!isGuest || !guestExcludeActions.contains(ActionEnum.NODELOGQUERY))) {
			sb.append(SPAN_HREF).append(createLogQueryUrl(clusterName, appName, nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.NODELOGQUERY.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.REALTIMEMONITOR)) {
			sb.append(SPAN_HREF).append(createMetricUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.REALTIMEMONITOR.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.ALGOX)) {
			sb.append(SPAN_HREF).append(createAlgoXUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.ALGOX.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.CONNECTIONPOOLMONITOR)) {
			sb.append(SPAN_HREF).append(createPoolUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.CONNECTIONPOOLMONITOR.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.DATASOURCE)) {
			sb.append(SPAN_HREF).append(createDataSourceUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.DATASOURCE.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.DLOCK)) {
			sb.append(SPAN_HREF).append(createDLockUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.DLOCK.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.MEMORYOBJECT)) {
			sb.append(SPAN_HREF).append(createMeminfoUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.MEMORYOBJECT.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.TESTSPEED)) {
			sb.append(SPAN_HREF).append(createSpeedTestUrl(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.TESTSPEED.getName()).append(A_SPAN);
		}

		if (!isGuest || !guestExcludeActions.contains(ActionEnum.SERVICESTATUS)) {
			sb.append(SPAN_HREF).append(createServiceUrl(nodeInfo, urlHost, "servicestatus")).append(TARGET_BLANK)
					.append(ActionEnum.SERVICESTATUS.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.STOPSERVICE)) {
			sb.append(SPAN_HREF).append(createServiceUrl(nodeInfo, urlHost, "pauseservice")).append(TARGET_BLANK)
					.append(ActionEnum.STOPSERVICE.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.RECOVERYSERVICE)) {
			sb.append(SPAN_HREF).append(createServiceUrl(nodeInfo, urlHost, "resumeservice")).append(TARGET_BLANK)
					.append(ActionEnum.RECOVERYSERVICE.getName()).append(A_SPAN);
		}
		if (!isGuest || !guestExcludeActions.contains(ActionEnum.LOADBLANCE)) {
			sb.append(SPAN_HREF).append(createLBMonitor(nodeInfo, urlHost)).append(TARGET_BLANK)
					.append(ActionEnum.LOADBLANCE.getName()).append(A_SPAN);
		}

		sb.append("</div>");
		return sb.toString();
	}

	/**
	 * Writes one app section: a heading, an app-level log-query link only when a cluster name is
	 * known, and a four-column table with one row per node in list order.
	 */
	private void renderAppName(PrintWriter pw, String clusterName, String appName, List<NodeInfo> list, String urlHost,
			boolean isGuest) {
		pw.println("<div class='AppList' style='border:1;'>");
		pw.println("<div><h2 style='display : inline;'>appName:" + appName + " </h2>&nbsp;&nbsp;&nbsp;"
				+ (clusterName != null
						? "<a href='" + createLogQueryUrl(clusterName, appName, urlHost)
								+ Resources.getString("' target='_blank'>应用日志查询(", "HomeHandler_14", "bos-monitor") + appName + ")</a>"
						: "") + "</div>");
		pw.println("<table border=1>");
		pw.println(
				"<tr><td align=middle style='width:20%'>Instance Id</td><td>IP</td><td align=middle>Detail</td><td align=middle style='width:40%'>Actions</td></tr>");
		for (NodeInfo nodeInfo : list) {
			pw.print("<tr>");
			pw.println(new StringBuilder().append("<td valign=top >").append(nodeInfo.getInstanceId()).append(TD_SUF)
					.append("<td valign=top>").append(nodeInfo.getIp()).append(TD_SUF).append("<td valign=top>")
					.append(createDetailHtml(nodeInfo)).append(TD_SUF).append("<td valign=top >")
					.append(createActionHtml(clusterName, appName, nodeInfo, urlHost, isGuest)).append(TD_SUF)
					.toString());
			pw.print("</tr>");
		}
		pw.println("</table>");
		pw.println("</div><br/>");
	}

	/**
	 * Decodes the raw ZooKeeper node data read in getSortedNodeInfos.
	 */
	private final Charset charset = Charset.forName(UTF8);

	/**
	 * ZooKeeper path under which each running node stores its JSON record: the root for the
	 * configUrl hosts, then the cluster name, then "/runtime/monitor/nodes".
	 */
	private static String getRootPath() {
		String hosts = System.getProperty("configUrl");
		return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
	}

	/**
	 * Reads each child of the nodes path, parses its JSON into a NodeInfo and sorts the list by
	 * start timestamp, oldest first. On any exception the error is logged and whatever was read so
	 * far is returned, unsorted if the failure came before the sort. An empty list yields a page
	 * with no app tables.
	 */
	private ArrayList<NodeInfo> getSortedNodeInfos() {
		ArrayList<NodeInfo> list = new ArrayList<>();
		try {
			String hosts = System.getProperty("configUrl");
			CuratorFramework client = ZKFactory.getZKClient(hosts);
			String path = getRootPath();
			List<String> child = client.getChildren().forPath(path);
			for (String hk : child) {
				String json = new String(client.getData().forPath(path + "/" + hk), charset);
				NodeInfo nodeInfo = JSONUtils.cast(json, NodeInfo.class, true);
				list.add(nodeInfo);
			}
			// Long.compare avoids the overflow that subtracting two timestamps could cause.
			Collections.sort(list, (o1, o2) -> (Long.compare(o1.getStartTimestamp(), o2.getStartTimestamp())));
		} catch (Exception e) {
			logger.error("getSortedNodeInfos Exception", e);
		}
		return list;
	}

	/**
	 * Builds the set of actions hidden from guests from the comma-separated
	 * monitor.guest.exclude.action property. A missing or empty value falls back to the listed
	 * default names. Each token is trimmed before lookup, tokens that ActionEnum.valueOfNumber
	 * cannot resolve are skipped, and duplicates collapse in the set.
	 */
	private Set<ActionEnum> guestExcludeActions() {
		Set<ActionEnum> set = new HashSet<>();
		String excludeActionStr = System.getProperty("monitor.guest.exclude.action");
		if (excludeActionStr == null || excludeActionStr.length() <= 0) {
			excludeActionStr = "dataSource,serviceStatus,stopService,recoveryService";
		}
		for (String str : excludeActionStr.split(",")) {
			ActionEnum actionEnum = ActionEnum.valueOfNumber(str.trim());
			if (actionEnum != null) {
				set.add(actionEnum);
			}
		}
		return set;
	}

}
