/*
 * Dispatches HTTP requests to configured action invokers and reports failures as a JSON client
 * action. doFilter derives a package name and an action name from the request path and checks
 * ActionConfig for a configured exception and for the package. It then looks up an invoker, which
 * runs with optional per-request debug info and database route overrides held in thread-local
 * state. Any failure goes first to the circuit-breaker handler and otherwise to responseException,
 * which builds its body through toJsonString. When no invoker is found, the request passes down
 * the filter chain, and RequestContext is cleared in the outer finally on every path.
 */
package kd.bos.actiondispatcher;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.audit.Audit;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.util.ExceptionHandler;
import kd.bos.mservice.util.ParsingUrlUtil;
import kd.bos.response.ResponseHeader;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class ActionFilter implements Filter
{
	private static Log logger = LogFactory.getLog(ActionFilter.class);
	
	/**
	 * Resolved once per filter instance and reported as the local address in the API call trace
	 * tag.
	 */
	private String localIp = NetAddressUtils.getLocalIpAddress();
	
	public void destroy() 
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response,FilterChain filterChain) throws IOException, ServletException 
	{
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String servletPath = getServletPath(httpRequest);
		httpRequest.setCharacterEncoding("UTF-8");
		// When either the context or the span is absent, trace tagging is skipped; a null context
		// also means debug info is not attached to it.
		RequestContext current = RequestContext.get();//can be null
		TraceSpan traceSpan = Tracer.getCurrentSpan();
		try {
			if (current != null && traceSpan != null) {
				String destAppId = httpRequest.getHeader("cqappid");
				destAppId = destAppId != null ? destAppId : "bos";
				TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient(current.getClient()),
						destAppId);
				// Only the first action name parsed from the URI and parameters is tagged, so a
				// batch invocation is traced under its first action.
				APICallTagInject.setHttpTag(traceSpan.getInnerSpan(), httpRequest.getRemoteAddr(), localIp, "http",
						ParsingUrlUtil.parseBatchInvokeAction(httpRequest.getRequestURI(), httpRequest.getParameterMap())
								.get(0),
						destAppId);
			}
			ApiRequestContext.initThreadLocal(httpRequest, httpResponse);

			String requestURI = httpRequest.getRequestURI();
			
			// Strips a leading "//" or "/", so "/fi/gl/save.do" becomes "fi/gl/save.do".
			if (servletPath.startsWith("//")) {
				servletPath = servletPath.substring(2);
			} else if (servletPath.startsWith("/")) {
				servletPath = servletPath.substring(1);
			}
			
			// Splits at the last slash: "fi/gl/save.do" gives package "fi/gl" and action
			// "save.do". A path without a slash keeps an empty package and uses the whole path as
			// the action.
			int pos = servletPath.lastIndexOf('/');
			String packageName = "";
			String action;
			if(pos > 0)
			{
				packageName = servletPath.substring(0, pos);
				action = servletPath.substring(pos+1);
			}else
			{
				action = servletPath;
			}
			// Drops everything from the first dot, so "save.do" becomes "save".
			pos = action.indexOf(".");
			if(pos > 0)
			{
				action = action.substring(0, pos);
			}
			// A configured exception message for this action ends the request with
			// actionMethodNotFound; the detail is appended only when stack traces are enabled.
			String message = ActionConfig.getActionException(packageName, action);
			if(message != null)
			{
				StringBuilder msgBuilder = new StringBuilder();
				msgBuilder.append(packageName).append("/").append(action);
				if(isShowStackTrace()){
					msgBuilder.append(":").append(message);
				}
				KDException e = new KDException(BosErrorCode.actionMethodNotFound,msgBuilder.toString());
				responseException(e, action, requestURI, response);
				return;
			}
			
			if (!ActionConfig.containsPackage(packageName)) {
				// The package and action are HTML-escaped before being echoed back in the error
				// text.
				String s = StringEscapeUtils.escapeHtml(packageName + "/" + action);
						KDException e = new KDException(BosErrorCode.actionNotFound,
								s + " not configured.");
						responseException(e, action, requestURI, response);
				return ;
			}
			
			Invoker invoker = null;
			
			// A lookup failure is only logged, leaving invoker null, so the request falls through
			// to the next filter just as an unknown action does.
			try{
				invoker = ActionConfig.lookupActionInvoker(packageName, action);
			}catch(Exception t)
			{
				logger.error(t.getMessage(), t);
			}
			
			if(invoker == null)				
			{		
				filterChain.doFilter(request, response);
				return;		
			}

			try {
				boolean debug = false;
				boolean routed = false;
				try
				{
					String debugId  = httpRequest.getParameter("debugId");
					if(debugId != null && debugId.length() > 0)
					{
						// The cmd parameter must be exactly "true" to set the debug flag.
						DebugInfo di = new DebugInfo(debugId, "true".equals(httpRequest.getParameter("cmd")));
						if (current != null)
							current.setDebugInfo(di);
						DebugInfo.setupThreadDebug(di);
						debug = true;
					}
					//enable simulated salsharding/sharding at run time through DBRouteMap parameter
					String dbRouteMapString = httpRequest.getParameter("DBRouteMap");
					// For "bd_x=db2,y=" only bd_x is routed to "db2"; "y=" is skipped because '='
					// is its last character. The key is trimmed but the route is not.
					if(dbRouteMapString != null && dbRouteMapString.length() > 0)
					{
						String[] items = dbRouteMapString.split(",");
						for(String item:items)
						{
							int p = item.indexOf('=');
							if( p > 0 && p < item.length() - 1)
							{
								String entityName =  item.substring(0, p).trim();
								String dbRoute = item.substring(p+1);
								CustomRouteMap.setDBRouteKey(entityName, dbRoute);
								routed = true;
							}
						}
					}
					invoker.invoke();
				} catch(Exception e){
					// Stores the original exception so responseException reports it instead of the
					// rethrown one.
					TX.setResponseException(e);
					throw e;
				}finally {
					// Thread-local debug and route state is cleared only when this request set it,
					// so it does not leak to the next request on the pooled thread.
					if(debug)
						DebugInfo.clearThreadDebug();
					if(routed)
						CustomRouteMap.getRouteMap().clear();
					// The audit runs even if the leak check throws.
					try {
					TX.checkLeak();
					} finally {
						Audit.finallyAudit();
					}
				}
			}catch (Exception e) {
				  // When the circuit-breaker handler has already written the response, the generic
				  // error must not be written as well.
				  if(isHandleCircuitbreakerException(e,response)){
					  return;
				  }
					responseException(e, action, requestURI, response);
			}
	       
		} finally {
			RequestContext.set(null);
		}
	}

	/**
	 * Returns the request URI with the first occurrence of the context path removed.
	 * @param httpRequest
	 * @return servlet path
	 */
	private String getServletPath(HttpServletRequest httpRequest) {
		String contextPath = httpRequest.getContextPath();
		String servletPath = httpRequest.getRequestURI();
		if(StringUtils.isNotEmpty(contextPath))
		servletPath = servletPath.replaceFirst(contextPath, "");
		return servletPath;
	}

	/**
	 * Returns true only after writing an armor error response, and only when the
	 * gov.breaker.enable system property is true.
	 */
	private boolean isHandleCircuitbreakerException(Exception e, ServletResponse response) throws IOException {
		if(!Boolean.getBoolean("gov.breaker.enable")){
			return false;
		}
		String errMsg = e.getCause() == null ? null : e.getCause().getMessage();
		if(StringUtils.isEmpty(errMsg)) {
			kd.bos.armor.core.Tracer.trace(e);
			return false;
		}
		int strStartIndex = errMsg.indexOf("ArmorStart:");
		int strEndIndex = errMsg.indexOf(":ArmorEnd");
		if(strStartIndex >= 0 && strEndIndex >= 0){
			// With a cause message like "ArmorStart:FlowException::{json}:ArmorEnd", the substring
			// excludes the end marker and splits into ["ArmorStart:FlowException", "{json}"].
			String[] ruleArr = errMsg.substring(strStartIndex, strEndIndex).split("::");
			AbstractRule rule = null;
			try {
				if(ruleArr[0].contains("FlowException")){
					rule = JSONUtils.cast(ruleArr[1],FlowRule.class);
				}else if(ruleArr[0].contains("DegradeException")){
					rule = JSONUtils.cast(ruleArr[1],DegradeRule.class);
				}
			} catch (IOException ex) {
				logger.warn("ArmorRule json cast object exception:",e);
			}
			// If the JSON cast fails, the rule stays null and the armor response is still sent.
			ArmorException armorException = new ArmorException("",rule);
			ExceptionHandler.responseException(armorException,response);
			return true;
		}else{
			kd.bos.armor.core.Tracer.trace(e);
			return false;
		}

	}

	private void responseException(Throwable e, String action, String requestURI, ServletResponse response) throws IOException {
		// An exception recorded by TX takes precedence; otherwise one level of
		// InvocationTargetException is unwrapped to reach the action's own error.
		Throwable responseException = TX.getResponseException();
		if(responseException != null)
			e = responseException;
		else if(e instanceof InvocationTargetException)
		{
			e = ((InvocationTargetException)e).getTargetException();
		} 
		logger.error("Invoke action error: " + requestURI, e);
		
		// The error code is namespaced as "ActionFilter/" plus the action name.
		ResponseHeader.get().error(new ErrorCode("ActionFilter/"+action, e.getMessage()));
		
		ActionUtil.writeResponseJson(response, toJsonString(e,action));		
		response.flushBuffer();
	}

	/**
	 * Produces [{"a":"showErrMsg","p":[{"errorTitle":action,"errorInfo":...}]}]. errorInfo holds
	 * the root-cause trace, a separator line and the selected exception's trace when stack traces
	 * are enabled, and only the message otherwise.
	 */
	private String toJsonString(Throwable t, String action) 
	{
		if(t == null){
			throw new NullPointerException();
		}
		try{
			Throwable e = extractException(t);
			if(e == null)
				e = t;
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			
			// walk down to the root cause
			Throwable detail;
			// The loop body is empty; the header alone advances detail to the deepest cause.
			for(detail = e; detail != null && detail.getCause() != null; detail = detail.getCause()){
			}

			if(detail != null)
				detail.printStackTrace(pw);
			pw.println("         ====================up is the cause exception,below is more =====================     ");
			e.printStackTrace(pw);
			
			pw.flush();
			List<Object> acts = new ArrayList<Object>(1);
			Map<String, Object> act = new HashMap<String, Object>();
			List<Object> params = new ArrayList<Object>(1);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("errorTitle", action);
			if(isShowStackTrace()){
				param.put("errorInfo", sw.toString());
			}else{
				param.put("errorInfo", e.getMessage());
				logger.error(e.getMessage(), e);
			}
			params.add(param);
			act.put("a", "showErrMsg");
			act.put("p", params);

			acts.add(act);

			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(acts);
		}catch(Exception ex){
			// If serialization fails, the same JSON shape is built by hand from the original
			// message, with its quotes and line breaks masked.
			String msg = maskQuote(t.getMessage());
			logger.error(ex.getMessage(), ex);
			return "[{\"p\":[{\"errorTitle\":\"" + action + "\",\"errorInfo\":\"" + msg + "\"}],\"a\":\"showErrMsg\"}]";
		}
	}
	
	private boolean isShowStackTrace()
	{
		// Any value other than exactly "true" in exception_showstacktrace hides traces from the
		// client.
		return "true".equals(System.getProperty("exception_showstacktrace",""));
	}
	
	/**
	 * Walks the chain and returns the first KDException, exact RuntimeException or
	 * NullPointerException, following an InvocationTargetException through its target. With
	 * IOException caused by KDException the KDException is returned; when nothing matches, the
	 * argument itself is returned.
	 */
	private Throwable extractException(Throwable e)
	{
		Throwable result = e;
		while(e != null)
		{
			if(e instanceof KDException)
				return e;
			else if(e.getClass().equals(RuntimeException.class))
				return e;
			else if(e instanceof NullPointerException)
				return e;
			else if(e instanceof InvocationTargetException){
				e = ((InvocationTargetException)e).getTargetException();
				continue;
			}
			
			e = e.getCause();
		}
		return result;
	}
	
	private String maskQuote(String s)
	{
		if(s != null){
			// Escapes double quotes and turns CR/LF into spaces so the message fits inside a
			// hand-built JSON string literal.
			s = s.replace("\"", "\\\"")
			.replaceAll("\n", " ")
			.replaceAll("\r", " ");
		}
		return s;
	}

	public void init(FilterConfig filterConfig) throws ServletException 
	{
	}	

}
