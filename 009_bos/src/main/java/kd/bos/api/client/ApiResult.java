/*
 * Carries the outcome of an API call: a status code, the raw body text, an exception for failed
 * calls, and the response headers. The body is exposed only when the status is 200, either as text
 * or converted to the requested class by the matching JsonSerde.
 */
package kd.bos.api.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.api.JsonSerde;
import kd.bos.api.internal.JsonSerdeFactory;

/**
 * api请求结果<br>
 * <br>
 * 
 */
public class ApiResult {

	private int statusCode = HttpServletResponse.SC_OK;

	private String data;

	private Throwable exception;
	
	private Map<String, String> headers;

	public ApiResult(Throwable exception) {
		// -1 is not an HTTP status, so an exception result is never ok and returns no data.
		statusCode = -1;
		this.exception = exception;
	}

	public ApiResult(String data) {
		this.data = data;
	}

	public ApiResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public ApiResult(int statusCode, String data) {
		this.statusCode = statusCode;
		this.data = data;
	}

	/**
	 * 判断请求是否成功<br>
	 * 
	 * @return 请求是否成功
	 */
	public boolean isOk() {
		return statusCode == HttpServletResponse.SC_OK;
	}

	/**
	 * 获取响应状态码<br>
	 * 
	 * @return 响应状态码
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * 获取返回值<br>
	 * 
	 * @return 返回值
	 */
	public String getData() {
		// A non-200 result hides its body; for example, a 404 that has text still returns null.
		if (isOk() && data != null) {
			return data;
		} else {
			return null;
		}
		    
	}

	/**
	 * 获取返回对象<br>
	 * 
	 * @param clazz 对象类型
	 * @return 返回对象
	 */
	public <T> T getData(Class<T> clazz) {
		if (isOk() && data != null) {
			// The serializer is chosen by the target class.
			JsonSerde serde = JsonSerdeFactory.getJsonSerde(clazz);
			return serde.fromJson(data, clazz);
		} else {
			return null;
		}
	}

	/**
	 * 获取请求异常<br>
	 * 
	 * @return 请求异常
	 */
	public Throwable getException() {
		return exception;
	}
	
	public void setHeaders(Map<String, String> headers) {
	    this.headers = headers;
	}
	
	public String getHeader(String name) {	    
	    return headers == null ? null : headers.get(name);
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	@Override
	public String toString() {
		// Jackson serializes through the getters, including isOk; a serialization failure yields
		// "{}".
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(this);
		} catch (IOException e) {
			return "{}";
		}
	}

}
