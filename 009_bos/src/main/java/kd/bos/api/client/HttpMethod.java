package kd.bos.api.client;

/**
 * http请求方式<br>
 * <br>
 * 
 */
public enum HttpMethod {
	
	/**
	 * Request methods supported by the api client.
	 */
	GET, POST
	
}
