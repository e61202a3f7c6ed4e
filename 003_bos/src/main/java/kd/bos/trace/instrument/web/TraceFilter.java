/*
 * Wraps each HTTP request in a trace span, except static-resource paths (matched by extension and
 * not under /kdctlres/) or every path when tracing is disabled, which go straight down the chain.
 * For a traced request, generateTraceId takes the client's trace id or makes a new one, echoes it
 * in the "traceId" response header and opens a span. It then runs the chain, and in a finally
 * block tags the span with the app id, user name, query string, masked cookies and first parameter
 * values. Last, it closes the span and writes a slow log when the cost passes the threshold. init
 * sets the shared enable flag and session cookie name once, and every request reads them.
 */
package kd.bos.trace.instrument.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.SetThreadName;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

/**
 * trace filter
 */
public class TraceFilter implements Filter{

	/**
	 * Servlet paths with this prefix are traced even when they end in a static-resource extension
	 * and even when enable is false.
	 */
	public static final String CTLRES = "/kdctlres/";

	/**
	 * Cookie name whose value is masked in the cookies tag; the "KERPSESSIONID_KEY" init parameter
	 * can replace it.
	 */
	private String KERPSESSIONID_KEY = "KERPSESSIONID";

	/**
	 * When false, only paths under CTLRES are traced; other requests pass through with no span and
	 * no traceId header.
	 */
	private boolean enable = true;

	/**
	 * If this system property is unset, the query string goes into the slow log; any value other
	 * than "true" (ignoring case) leaves it out.
	 */
	private static final String KEY_LOGQUERYSTRING_ENABLE = "SlowLogger.web.queryString.enable";

	private static final String KEY_LOGPARAMS_ENABLE = "SlowLogger.web.params.enable";

	/**
	 * 判断是否为下载插件的请求
	 * @return true：是；false：不是
	 */
	public static boolean isDownloadPlugin(HttpServletRequest request, String path) {
		String context = request.getContextPath();
		boolean isNewDownload = false;
		// Only a prefix test, so "/kdctlres/a.js" returns true and is traced despite its .js
		// suffix.
		if (path.startsWith(CTLRES)) {
			isNewDownload = true;
		}
		return isNewDownload;
	}

	@Override
	public void destroy() {

	}
	private String createTraceId(HttpServletRequest req){
		// The header is used only if its trimmed value parses as a hex long, so "1a2b" is kept
		// while "xyz" gets a new id. So does "ffffffffffffffff", which overflows a signed long.
		String clientTraceId = req.getHeader("traceId");
		boolean useClientTraceId = true;
		if(StringUtils.isEmpty(clientTraceId)) {

			useClientTraceId = false;

		}else{
			try {
				Long.parseLong(clientTraceId.trim(), 16);
			} catch (Exception ex) {
				useClientTraceId = false;
			}
		}
		if(useClientTraceId){
			// The untrimmed header value is stored and returned, so surrounding spaces reach the
			// response header.
			TraceIdUtil.setCurrentTraceId(clientTraceId);
			return clientTraceId;
		}
		long id = TraceIdUtil.createTraceId();
		String traceId = TraceIdUtil.idToHex(id);
		// create a traceid for current thread
		SetThreadName.setTraceId(traceId);
		return traceId;
	}


	@Override
	public void doFilter(ServletRequest req, ServletResponse rsp, FilterChain chain)
			throws IOException, ServletException {
		String servletPath = ((HttpServletRequest)req).getServletPath();
		// 对于非下载插件的请求路径，过滤静态资源的请求
		boolean isNeedTrace = isDownloadPlugin((HttpServletRequest) req, servletPath);
		if (isNeedTrace) {
			generateTraceId(req, rsp, chain);
		} else {
			// The extensions are matched against the servlet path, which holds no query string;
			// "/app/main.js" bypasses tracing but "/app/main.jsx" does not.
			if (!enable || (servletPath.endsWith(".js") || servletPath.endsWith(".css") || servletPath.endsWith(".map")
					|| servletPath.endsWith(".jpg") || servletPath.endsWith(".jpeg") || servletPath.endsWith(".gif")
					|| servletPath.endsWith(".bmp") || servletPath.endsWith(".png") || servletPath.endsWith(".woff")
					|| servletPath.endsWith(".woff2"))) {
				chain.doFilter(req, rsp);
			} else {
				generateTraceId(req, rsp, chain);
			}
		}

	}

	private boolean isSlowLoggerQueryStringEnable() {
		String str = System.getProperty(KEY_LOGQUERYSTRING_ENABLE);
		if(str != null)
			return "true".equalsIgnoreCase(str);
		return true;
	}
	private boolean isSlowLoggerParamsEnable() {
		String str = System.getProperty(KEY_LOGPARAMS_ENABLE);
		if(str != null)
			return "true".equalsIgnoreCase(str);
		return true;
	}
	/**
	 * Runs the chain inside a span; the response header is added before the chain so that it is
	 * set before the response can be committed.
	 */
	private void generateTraceId(ServletRequest req, ServletResponse rsp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		String spanName = request.getRequestURL().toString();
		String queryString = request.getQueryString();
		String traceId = createTraceId(request);
		HttpServletResponse response = (HttpServletResponse)rsp;
		response.addHeader("traceId", traceId);
		TraceSpan span;
		// A virtual micro-service span is opened when the thread value "isMserviceRequset" is
		// "true" and the "isTianshu" header is not "true"; otherwise a plain "WebRequest" span.
		if(Boolean.TRUE.toString().equals(ThreadTruck.get("isMserviceRequset"))&&!Boolean.TRUE.toString().equals(request.getHeader("isTianshu"))){
			span = Tracer.create("VirtualMserviceRequst",spanName,true);
			TraceSpan traceSpan = Tracer.getCurrentSpan();
			if (traceSpan != null) {
				String destAppId = null;
				// The destination passed to the topology tag is "userClientAppId".
				destAppId = destAppId != null ? destAppId: "userClientAppId";
				TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient("virtual-mservice"), destAppId);
			}
		}else{
			span = Tracer.create("WebRequest",spanName,true);
		}
		// The finally block tags, closes and slow-logs the span even when a later filter or
		// servlet throws.
		try {

			chain.doFilter(req, rsp);

		}finally {
			String appId = request.getParameter("appId");
			if(StringUtils.isNotEmpty(appId))
				span.addTag("appId", appId, true);
			Object rcinfo = ThreadTruck.get("rcinfo");
			if(rcinfo instanceof Map){

				Map<String, String> rcInfoMap = (Map)rcinfo;
				span.addTag("userName", rcInfoMap.get("userName"),true);
			}
			// Cost is read before close and compared with the "WebRequest" threshold for both span
			// kinds; with a threshold of 3000 and a cost of 3500, force becomes true.
			int cost = span.getCost();
			boolean force = false;

			int slowTime = SlowConfig.getSlowTime("WebRequest");
			if(cost > slowTime)
				force = true;
			// These tags pass force as their last argument, while appId and userName always pass
			// true.
			if(queryString != null)
				span.addTag("queryString", queryString,  force);
			if(request.getCookies() != null)
				span.addTag("cookies", getCookies(request),  force);

			String params = getParams(request);
			if(params != null)
				span.addTag("parameter", params, force);
			// Closed only after every tag has been added.
			span.close();
			if(force) {
				String msg = "SlowLogger-WEB: web request cost "+cost+"ms,traceId is:"+traceId;
				if(queryString != null && isSlowLoggerQueryStringEnable()) {
					msg = msg +"\r\n the queryString is:\r\n    " + queryString;
				}
				if(params != null && isSlowLoggerParamsEnable()) {
					msg = msg +"\r\n the params is:\r\n    " + params;
				}
				String statics = TraceStatistics.getThreadTraceStatistic(Thread.currentThread());
				if(StringUtils.isNotEmpty(statics)) {
					// Statistics text is turned into plain text by replacing "&nbsp;" with spaces
					// and "<br>" with newlines.
					msg = msg +"\r\n the statics is:\r\n" + statics.replaceAll("&nbsp;", " ").replaceAll("<br>", "\n");
				}
				SlowLogger.log(msg, "SlowLogger", cost);
			}
		}

	}


	/**
	 * Returns {session cookie value, JSESSIONID value}, with null for each one that is absent; if
	 * a name repeats, the last cookie wins.
	 */
	private String[] getSessionIds(HttpServletRequest  req) {
		if(req.getCookies() == null || req.getCookies().length == 0)
			return new String[] {null,null};
		String KERPSESSIONID = null;
		String JSessionId = null;
		for(Cookie c:req.getCookies()) {
			if(c.getName().equals(KERPSESSIONID_KEY))
				KERPSESSIONID = c.getValue();
			else if(c.getName().equals("JSESSIONID")) {
				JSessionId = c.getValue();
			}
		}
		return new String[] {KERPSESSIONID,JSessionId};
	}



	/**
	 * Joins cookies as name=value with ';', masking session cookies; "a=1" and "JSESSIONID=xy"
	 * give "a=1;JSESSIONID=***".
	 */
	private String getCookies(HttpServletRequest  req) {
		Cookie[] cookies = req.getCookies();
		if(cookies == null || cookies.length == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<cookies.length;i++) {
			Cookie c = cookies[i];
			if(i>0)
				sb.append(';');
			sb.append(c.getName()).append('=').append(isSessionCookie(c) ? "***" : c.getValue());
		}
		return sb.toString();
	}
	private boolean isSessionCookie(Cookie c) {
		String name = c.getName();
		return name != null && (name.equals(KERPSESSIONID_KEY) || name.equals("JSESSIONID"));
	}
	/**
	 * Keeps only the first value of each parameter, so "?x=1&x=2&y=3" yields x=1 and y=3, in
	 * HashMap order; it returns null when there are no parameters.
	 */
	private String getParams(HttpServletRequest  req) {
		Map<String,String[]> params = req.getParameterMap();
		if(params == null || params.size() == 0)
			return null;
		HashMap<String,String> map = new HashMap<>();
		for(Map.Entry<String,String[]> entry:params.entrySet()) {
			map.put(entry.getKey(), entry.getValue() == null?null:entry.getValue()[0]);
		}
		return map.toString();
	}
	@Override
	public void init(FilterConfig config) {
		// A missing init parameter keeps the default; Boolean.parseBoolean turns any value other
		// than "true" into false.
		String s = config.getInitParameter("enable");
		if (s != null)
			enable = Boolean.parseBoolean(s);
		s = config.getInitParameter("KERPSESSIONID_KEY");
		if(s != null)
			KERPSESSIONID_KEY = s;
	}



}
