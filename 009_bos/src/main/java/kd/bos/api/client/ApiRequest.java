/*
 * Holds one outgoing API call for a client to execute. The url and method are fixed when it is
 * built. Query parameters, headers and cookies are added one at a time, and a POST body and its
 * charset can be set. Each map is created on its first add, so its getter returns null until then.
 * Entries keep the order they were added in, and adding a name again replaces the earlier value.
 */
package kd.bos.api.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * api请求<br>
 * 地址、请求方式、参数、头部、Cookie及POST数据
 */
public class ApiRequest {

	private String url;

	private HttpMethod method;

	private Map<String, String> parameters;

	private Map<String, String> headers;

	private Map<String, String> cookies;

	/**
	 * Starts as an empty string rather than null, so a POST that never calls setPostData still has
	 * a body string to send.
	 */
	private String postData = "";

	/**
	 * POST数据的字符集(作为 StringEntity 的 charset); MIME 类型用 Content-Type 头部指定
	 */
	private String contentType = "UTF-8";

	public ApiRequest(String url, HttpMethod method) {
		this.url = url;
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public HttpMethod getMethod() {
		return method;
	}

	/**
	 * GET 请求的查询参数, 未添加时为 null
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public void addParameter(String name, String value) {
		if (parameters == null) {
			parameters = new LinkedHashMap<>();
		}
		// On a repeated name, put replaces the old value, so a parameter can carry only one value
		// per name.
		parameters.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addHeader(String name, String value) {
		if (headers == null) {
			headers = new LinkedHashMap<>();
		}
		headers.put(name, value);
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public void addCookie(String name, String value) {
		if (cookies == null) {
			cookies = new LinkedHashMap<>();
		}
		cookies.put(name, value);
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
