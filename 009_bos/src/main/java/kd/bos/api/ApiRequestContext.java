/*
 * Wraps one HTTP request and response for API handlers. Parameters and headers are read straight
 * from the servlet request and the body through a MessageInbound. Success or error envelopes go
 * out through a MessageOutbound after the content type is set to JSON. initThreadLocal binds a
 * context to the current thread, get fetches it, and clear closes its inbound and outbound before
 * removing it. A thread life-cycle listener calls clear when a thread ends.
 */
package kd.bos.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.internal.DefaultResponseDataWrapper;
import kd.bos.api.internal.MessageInbound;
import kd.bos.api.internal.MessageOutbound;
import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 接口请求上下文<br>
 */
public class ApiRequestContext implements AutoCloseable {

	private static final String JSON = "text/json";
	private static final String UTF8="UTF-8";

    static {
        // Registered once at class load, so each thread ending through ThreadLifeCycleManager
        // drops its context and a reused thread does not see the previous request's context.
        ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {

            @Override
            public void start() {
               
            }

            @Override
            public void end() {
            	ApiRequestContext.clear();
            }
        }, 0);
    }

	/**
	 * The allowed overrides for the JSON content type; other values of api.contenttype.json are
	 * ignored.
	 */
	static Set<String> headercontenttypejson;
    //json格式的Mime Type头
    static {
        headercontenttypejson = new HashSet<>();
        headercontenttypejson.add("application/json");
        headercontenttypejson.add("text/json");
    }
    
    /**
     * Sets UTF-8 and text/json, then uses the api.contenttype.json system property only if it is
     * one of the two listed types. For example, "application/json" is applied, while
     * "application/xml" leaves text/json in place.
     */
    static void setContentTypeJson(HttpServletResponse resp) {
		
		resp.setCharacterEncoding(UTF8);
		resp.setContentType(JSON);
        String api_contenttype_json = System.getProperty("api.contenttype.json");
        if (api_contenttype_json != null && !api_contenttype_json.isEmpty() && headercontenttypejson.contains(api_contenttype_json)) {
            resp.setContentType(api_contenttype_json);
        }
	}

	private HttpServletRequest request;

	private HttpServletResponse response;

	private MessageInbound inbound;

	private MessageOutbound outbound;

	public ApiRequestContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		inbound = new MessageInbound(request);
		// The default outbound wraps data with the shared DefaultResponseDataWrapper instance.
		outbound = new MessageOutbound(response, DefaultResponseDataWrapper.instance);
	}

	public ApiRequestContext(HttpServletRequest request, HttpServletResponse response, MessageInbound inbound,
			MessageOutbound outbound) {
		this.request = request;
		this.response = response;
		this.inbound = inbound;
		this.outbound = outbound;
	}

	/**
	 * 获取参数值<br>
	 * 
	 * @param param
	 *            参数名
	 * @return 参数值
	 */
	public String getParameterValue(String param) {
		return request.getParameter(param);
	}

	/**
	 * 获取所有参数名称与参数值的映射<br>
	 * 
	 * @return 参数名称与参数值的映射
	 */
	public Map<String, String> getParameterMap() {
		// Keeps only the first value of each parameter, so ?a=1&a=2 yields a=1; a null value array
		// maps to null.
		Map<String, String> result = new HashMap<>();
		Map<String, String[]> map = request.getParameterMap();
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			String key = entry.getKey();
			String[] values = entry.getValue();
			String value = values == null ? null : values[0];
			result.put(key, value);
		}
		return result;
	}

	/**
	 * 获取消息头部字段的值<br>
	 * 
	 * @param header
	 *            头部字段名
	 * @return 对应头部字段的值
	 */
	public String getHeaderValue(String header) {
		return request.getHeader(header);
	}

	/**
	 * 获取POST数据部分（原始数据）<br>
	 * 
	 * @return POST数据部分（原始数据）
	 */
	public String getPostData() {
		return inbound.getBody();
	}

	/**
	 * 获取POST数据部分的对象数据<br>
	 * 将转换JSON数据至POST数据体中对应的成员
	 * 
	 * @param clazz 需要转换的类型
	 * @return POST数据部分的对象数据
	 */
	public <T> T getPostData(Class<T> clazz) {
		return inbound.getBody(clazz);
	}

	/**
	 * 向响应体内写入约定格式数据<br>
	 * <code>{"state":"success"}</code>
	 */
	public void writeSuccess() {
		writeSuccess(null, null);
	}

	/**
	 * 向响应体内写入约定格式的数据<br>
	 * <code>{"state":"success","data":"object"}</code><br>
	 * 
	 * @param object
	 *            数据对象
	 */
	public void writeSuccess(Object object) {
		// The object must be non-null because its class is taken from it; use writeSuccess() for
		// an empty success.
		writeSuccess(object, object.getClass());
	}

	/**
	 * 向响应体内写入约定格式的数据<br>
	 * <code>{"state":"success","data":"object"}</code><br>
	 * 
	 * @param object
	 *            数据对象
	 * @param clazz
	 *            数据的对象类型
	 */
	public <T> void writeSuccess(Object object, Class<T> clazz) {
		// The content type is set before outbound writes the body, because headers can no longer
		// change once the response is committed.
		setContentTypeJson(response);
		outbound.writeSuccess(object, clazz);
	}

	/**
	 * 向响应体中写入约定格式的错误信息<br>
	 * <code>{"state":"error","errorCode":"code","errorMsg":"message"}</code><br>
	 * 
	 * @param errorCode
	 *            错误码
	 * @param errorMessage
	 *            错误信息
	 */
	public void writeError(String errorCode, String errorMessage) {
		setContentTypeJson(response);
		outbound.writeError(errorCode, errorMessage);
	}

	/*
	 * 关闭上下文清除资源<br> <b>Note:</b> 必须保证相关资源关闭<br>
	 */
	@Override
	public void close() {
		inbound.close();
		outbound.close();
	}

	/**
	 * Holds at most one context per thread. Each request thread must set it with initThreadLocal
	 * before Invoker or get can use it.
	 */
	private static ThreadLocal<ApiRequestContext> threadLocal = new ThreadLocal<>();

	/**
	 * 初始化线程变量<br>
	 * 
	 * @param request
	 *            请求对象
	 * @param response
	 *            响应对象
	 */
	public static void initThreadLocal(HttpServletRequest request, HttpServletResponse response) {
		// A context already bound to this thread is replaced, not closed; only clear closes it.
		ApiRequestContext context = new ApiRequestContext(request, response);
		threadLocal.set(context);
	}

	/**
	 * 获取线程变量<br>
	 * 
	 * @return 线程变量
	 */
	public static ApiRequestContext get() {
		return threadLocal.get();
	}

	/**
	 * 清除线程变量<br>
	 * <br>
	 * <b>Note:</b> 必须在线程生命周期结束该方法,防止内存泄露<br>
	 */
	public static void clear() {
		// Does nothing when no context is bound. Otherwise it closes the context and then removes
		// it, so the thread keeps no stale reference.
		ApiRequestContext c = get();
		if(c != null) {			
			c.close();
			threadLocal.remove();
		}
	}

	/**
	 * 获取请求对象<br>
	 * 
	 * @return 请求对象
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * 获取响应对象<br>
	 * 
	 * @return 响应对象
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

}
