/*
 * Forwards a browser request to a monitor endpoint on another cluster node, given by the url
 * parameter, and writes back that node's reply. handle0 gathers the parameters and the home URL
 * and calls process. It then writes an operation log entry for the action, or, if process throws,
 * an error entry before rethrowing as IOException. process checks permission and uses checkUrl to
 * restrict targets to hosts in the service registry. It then forwards GET or POST with the proxy
 * header and the caller's cookie, and on an unreachable pauseService target unregisters the node
 * itself.
 */
package kd.bos.eye.proxy;

import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.eye.util.EyeUrlUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ZkManagerService;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 用于请求的路由转发
 *
 */
public class EyeProxyHandler extends AbstractHttpHandler {

	/**
	 * 代理请求所带的请求头
	 */
	public static final String PROXY_HEADER_KEY = Instance.getClusterName() + "MSPTrOoNxEy";
	/**
	 * Both header constants are prefixed with the cluster name, so the pair differs per cluster;
	 * the forwarding calls of all three handlers in this package send it.
	 */
	public static final String PROXY_HEADER_VALUE = Instance.getClusterName() + "NSaAtRaAsShUaNNY";
	private static final OpLogger opLogger = OpLogManager.getLogger();
	/**
	 * Name of the query parameter that process adds to the forwarded URL when appendProxyUrl is
	 * set.
	 */
	public static final String KEY = "proxyurl";

	/**
	 * JVM级别的配置，http请求代理服务器的读取超时时间，单位:秒
	 */
	private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
	private static final Log logger = LogFactory.getLog(EyeProxyHandler.class);
	/**
	 * When true, process appends a proxyurl parameter to the target URL, pointing at this server's
	 * proxy path.
	 */
	protected boolean appendProxyUrl;
	/**
	 * Affects only GET replies: true writes them as HTML and false as JSON, in both cases without
	 * cleanXSSResponse. POST replies are always cleaned and written as JSON.
	 */
	protected boolean isHtmlResp = false;

	public EyeProxyHandler(boolean appendProxyUrl) {
		this.appendProxyUrl = appendProxyUrl;
	}

	public EyeProxyHandler(boolean appendProxyUrl, boolean isHtmlResp) {
		this(appendProxyUrl);
		this.isHtmlResp = isHtmlResp;
	}

	@Override
	public void handle0(HttpExchange exchange) throws IOException {
		Map<String, String> params = getParams(exchange, true);
		// context is this server's home URL; process uses it as the base of the proxyurl value.
		String context = EyeUrlUtils.getHomeUrl(exchange, null);
		try {
			// process writes the one answer itself
			process(context, params, exchange);
			// The success entry is written whenever process returns normally, including when it
			// returned after writing a refusal.
			parseParamsForOpLog(exchange, params);
		} catch (Exception e) {
			// The error entry is recorded for the same action before the exception leaves, wrapped
			// in IOException unless it already is one.
			parseParamsForOpLogWithError(exchange, params, e);
			if (e instanceof IOException)
				throw (IOException) e;
			else
				throw new IOException(e);
		}
	}

	protected void process(String context, Map<String, String> params, HttpExchange exchange) throws Exception {
		String url = params.get("url");

		// Permission is checked against the raw target URL before its shape is validated; a
		// refusal writes code -1 and stops.
		boolean isPass = EyeAuther.checkPermission(exchange, url);
		if (!isPass) {
			ApiResponse response = new ApiResponse();
			response.setCode(-1);
			response.setData(null);
			response.setMsg("No permission");
			String responseStr = JSONUtils.toString(response);
			writeJson(responseStr, exchange);
			return;
		}
		if (!checkUrl(url, exchange)) {
			return;
		}

		if (appendProxyUrl) {
			if (url.contains("?")) {
				url = url + "&proxyurl=" + context + "proxy";
			} else {
				url = url + "?" + KEY + "=" + context + "proxy";
			}
		}
		String method = exchange.getRequestMethod();
		HashMap<String, String> proxyHeader = new HashMap<String, String>();
		proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);

		String errorMsg = "";

		// READ_TIMEOUT is in seconds, so the default 60 gives 60000. pauseService targets get
		// 5000, so an unresponsive node reaches the force-pause handling sooner.
		int readTimeout = READ_TIMEOUT * 1000;
		if (url.contains("pauseService")) {
			readTimeout = 5 * 1000;
		}

		// Only the first value of each request header is kept, and of these only Cookie is
		// forwarded. The Headers class normalizes key case, so the Cookie lookup matches; a
		// request without a cookie puts a null value into proxyHeader.
		Map<String, List<String>> headers = exchange.getRequestHeaders();
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			List<String> lv = entry.getValue();
			if (lv != null) {
				map.put(entry.getKey(), lv.get(0));
			}
		}

		proxyHeader.put("Cookie", map.get("Cookie"));
		try {
			// Every method other than GET is forwarded as a JSON POST, with the request body read
			// as UTF-8.
			if ("GET".equalsIgnoreCase(method)) {
				String response = EyeHttpClients.get(url, proxyHeader, 5000, readTimeout);
				if (isHtmlResp) {
					writeHtml(response, exchange);
				} else {
					writeJson(response, exchange);
				}
			} else {
				InputStream in = exchange.getRequestBody();
				String text = CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
				String response = EyeHttpClients.postjson(url, proxyHeader, text, 5000, readTimeout);
				response = cleanXSSResponse(response);
				writeJson(response, exchange);
			}
		} catch (IOException ioe) {
			// When a pauseService target fails with an IOException, this node unregisters RPC and
			// the target host's monitor entry through ZkManagerService and reports success without
			// an error message.
			if (url.contains("pauseService")) {
				try {
					URL urlObj = new URL(url);

					ZkManagerService.doUnRegisterRpc();
					ZkManagerService.doUnRegisterMonitor(urlObj.getHost());

					ApiResponse response = new ApiResponse();
					response.setData("The target server is not responding,and forcePaused success");
					writeJson(JSONUtils.toString(response), exchange);
					return;
				} catch (Exception e2) {
					// If that forced unregistration fails, only its message is reported, not a
					// stack trace.
					errorMsg = errorMsg + "force Pause server exception:" + e2.getMessage();
				}
			} else {
				errorMsg = errorMsg + "server exception:" + ExceptionHandler.getExceptionStackTrace(ioe);
			}
		} catch (Exception e) {
			// Non-IO failures report the full stack trace.
			errorMsg = errorMsg + ExceptionHandler.getExceptionStackTrace(e);
		}

		// errorMsg is non-empty only on the failure paths above, since even a null exception
		// message still leaves its text prefix, so every such path ends in a code 1 response.
		if (StringUtils.isNotEmpty(errorMsg)) {
			ApiResponse response = new ApiResponse();
			response.setCode(1);
			response.setData(null);
			response.setMsg(errorMsg);
			writeJson(JSONUtils.toString(response), exchange);
		}

	}

	private boolean checkUrl(String url, HttpExchange exchange) throws IOException {
		boolean result = false;
		if (url == null) {
			return false;
		}
		String ip = null;
		try {
			int strStartIndex = url.indexOf("http://");
			int strEndIndex = url.indexOf("/monitor/goldeye");
			if (strStartIndex < 0 || strEndIndex < 0) {
				return false;
			}
			String destIpPort = url.substring(7, strEndIndex);
			// An @ in this part is rejected because, in URL syntax, it would put user info in
			// front of the real host.
			if (destIpPort.contains("@")) {
				return false;
			}
			// Bracketed IPv6 keeps its brackets: [::1]:8080 gives ip [::1], and the registry
			// comparison below uses that exact string.
			int v6i = destIpPort.lastIndexOf("]");
			if (destIpPort.startsWith("[") && v6i > 0) {
				ip = destIpPort.substring(0, destIpPort.lastIndexOf("]") + 1);
			} else {
				String[] destIpPortArr = destIpPort.split(":");
				ip = destIpPortArr[0];
			}
			List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
			for (ServiceInfo serviceInfo : serviceInfoList) {
				// Any registered service whose ip or hostIp equals the extracted ip is accepted;
				// any exception during parsing or lookup counts as a miss.
				if (serviceInfo.getIp().equals(ip) || serviceInfo.getHostIp().equals(ip)) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			result = false;
		}
		// The refusal message names the extracted ip, which stays null if parsing threw before it
		// was set.
		if (!result) {
			ApiResponse response = new ApiResponse();
			response.setCode(-1);
			response.setData(null);
			response.setMsg(BosRes.get("bos-eye", "EyeProxyHandler_0", "当前IP[%s]已不存在,请刷新注册中心重试", new Object[] { ip }));
			String responseStr = JSONUtils.toString(response);
			writeJson(responseStr, exchange);
		}
		return result;
	}

	private void parseParamsForOpLog(HttpExchange exchange, Map<String, String> params) {
		String url = params.get("url");
		if (url == null) {
			return;
		}
		String[] urlSegments = url.split("/");
		if (urlSegments.length < 6) {
			return;
		}
		String ip = urlSegments[2].split(":")[0];
		String action = urlSegments[5];
		// The keyword checks are independent substring tests, so an action containing several
		// keywords writes one log entry per match.
		if (action.contains("threaddump"))
			opLogger.opLog(exchange, OpType.OPEN, "线程堆栈", "查看了" + ip + "节点的线程堆栈");
		if (action.contains("systemproperties"))
			opLogger.opLog(exchange, OpType.OPEN, "系统属性", "查看了" + ip + "节点的系统属性");
		if (action.contains("localcacheinfo"))
			opLogger.opLog(exchange, OpType.OPEN, "本地缓存监控", "查看了" + ip + "节点的本地缓存监控");
		if (action.contains("metric"))
			opLogger.opLog(exchange, OpType.OPEN, "指标监控", "查看了" + ip + "节点的指标监控");
		if (action.contains("mqconsumermanage"))
			opLogger.opLog(exchange, OpType.OPEN, "MQ消费者监控", "查看了" + ip + "节点的MQ消费者监控");
		if (action.contains("datasource"))
			opLogger.opLog(exchange, OpType.OPEN, "数据源", "查看了" + ip + "节点的数据源");
		if (action.contains("meminfo"))
			opLogger.opLog(exchange, OpType.OPEN, "内存对象信息", "查看了" + ip + "节点的内存对象信息");
		if (action.contains("topCommand")) {
			opLogger.opLog(exchange, OpType.OPEN, "TOP", "使用了" + ip + "节点的TOP命令");
		}
		if (action.contains("temptable")) {
			opLogger.opLog(exchange, OpType.OPEN, "临时表监控", "查看了" + ip + "节点的临时表监控");
		}
		if (action.contains("algoXNodeCheck")) {
			opLogger.opLog(exchange, OpType.OPEN, "ALGOX", "查看了" + ip + "节点的ALGOX监控");
		}
		if (action.contains("pauseService"))
			opLogger.opLog(exchange, OpType.EXECUTE, "服务管理", "暂停了" + ip + "节点的服务");
		if (action.contains("serviceReuse"))
			opLogger.opLog(exchange, OpType.EXECUTE, "服务管理", "恢复了" + ip + "节点的服务");
		if (action.contains("gracefulRestart"))
			opLogger.opLog(exchange, OpType.EXECUTE, "服务管理", "优雅重启了" + ip + "节点的服务");
		if (action.contains("serviceStop"))
			opLogger.opLog(exchange, OpType.EXECUTE, "服务管理", "强制重启了" + ip + "节点的服务");
	}

	/**
	 * Uses the same segment rules and keywords as parseParamsForOpLog, but each entry ends with
	 * the exception message, which may be null.
	 */
	private void parseParamsForOpLogWithError(HttpExchange exchange, Map<String, String> params, Exception e) {
		String url = params.get("url");
		if (url == null) {
			return;
		}
		String[] urlSegments = url.split("/");
		if (urlSegments.length < 6) {
			return;
		}
		String ip = urlSegments[2].split(":")[0];
		String action = urlSegments[5];
		if (action.contains("threaddump"))
			opLogger.opLog(exchange, OpType.OPEN, "线程堆栈", "查看" + ip + "节点的线程堆栈异常: " + e.getMessage());
		if (action.contains("systemproperties"))
			opLogger.opLog(exchange, OpType.OPEN, "系统属性", "查看" + ip + "节点的系统属性异常: " + e.getMessage());
		if (action.contains("localcacheinfo"))
			opLogger.opLog(exchange, OpType.OPEN, "本地缓存监控", "查看" + ip + "节点的本地缓存监控异常: " + e.getMessage());
		if (action.contains("metric"))
			opLogger.opLog(exchange, OpType.OPEN, "指标监控", "查看" + ip + "节点的指标监控异常: " + e.getMessage());
		if (action.contains("mqconsumermanage"))
			opLogger.opLog(exchange, OpType.OPEN, "MQ消费者监控", "查看" + ip + "节点的MQ消费者监控异常: " + e.getMessage());
		if (action.contains("datasource"))
			opLogger.opLog(exchange, OpType.OPEN, "数据源", "查看" + ip + "节点的数据源异常: " + e.getMessage());
		if (action.contains("meminfo"))
			opLogger.opLog(exchange, OpType.OPEN, "内存对象信息", "查看" + ip + "节点的内存对象信息异常: " + e.getMessage());
		if (action.contains("topCommand")) {
			opLogger.opLog(exchange, OpType.OPEN, "TOP", "使用" + ip + "节点的TOP命令异常: " + e.getMessage());
		}
		if (action.contains("temptable")) {
			opLogger.opLog(exchange, OpType.OPEN, "临时表监控", "查看" + ip + "节点的临时表监控异常: " + e.getMessage());
		}
		if (action.contains("algoXNodeCheck")) {
			opLogger.opLog(exchange, OpType.OPEN, "ALGOX", "查看" + ip + "节点的ALGOX监控异常: " + e.getMessage());
		}
		if (action.contains("pauseService"))
			opLogger.opLog(exchange, OpType.EXECUTE, "服务管理", "暂停" + ip + "节点的服务异常: " + e.getMessage());
		if (action.contains("serviceReuse"))
			opLogger.opLog(exchange, OpType.EXECUTE, "服务管理", "恢复" + ip + "节点的服务异常: " + e.getMessage());
		if (action.contains("gracefulRestart"))
			opLogger.opLog(exchange, OpType.EXECUTE, "服务管理", "优雅重启" + ip + "节点的服务异常: " + e.getMessage());
		if (action.contains("serviceStop")) {
			opLogger.opLog(exchange, OpType.EXECUTE, "服务管理", "强制重启" + ip + "节点的服务异常: " + e.getMessage());
		}
	}
}
