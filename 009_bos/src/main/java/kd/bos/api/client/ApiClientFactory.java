package kd.bos.api.client;

import kd.bos.api.client.impl.ExternalApiClient;
import kd.bos.api.client.impl.InternalApiClient;

/**
 * 创建api客户端工厂<br>
 * <br>
 * 
 */
public class ApiClientFactory {

	/**
	 * 获取内部api客户端
	 * 
	 * <pre>
	 * api客户端访问内部api
	 * </pre>
	 * 
	 * @return api客户端
	 */
	public static ApiClient getInternal() {
		// Passes a null option. Every call builds a new client, which the caller should close.
		return getInternal(null);
	}

	public static ApiClient getInternal(ApiClient.Option option) {
		return new InternalApiClient(option);
	}

	
	/**
	 * 获取外部api客户端
	 * 
	 * <pre>
	 * api客户端访问外部api
	 * </pre>
	 * 
	 * @return api客户端
	 */
	public static ApiClient getExternal(ApiClient.Option option) {
		// Returns a new client on every call.
		return new ExternalApiClient(option);
	}
	
}
