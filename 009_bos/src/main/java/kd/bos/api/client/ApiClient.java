package kd.bos.api.client;

/**
 * api客户端<br>
 * <br>
 * 
 */
public abstract class ApiClient {

	/**
	 * 执行api接口<br>
	 * 
	 * @param request
	 *            api请求
	 * @return api请求结果
	 */
	public abstract ApiResult execute(ApiRequest request);

	/**
	 * 异步执行api接口<br>
	 * @param request
	 *            api请求
	 * @param callback
	 *            请求结果回调
	 */
	public abstract void asynExecute(ApiRequest request, ApiCallback callback);

	/**
	 * 销毁客户端上下文<br>
	 */
	public abstract void close();

	
	/**
	 * Timeouts are in milliseconds. Both stay at 5000 unless the caller changes the fields.
	 */
	public static class Option {
		/**
		 * 连接超时时长(毫秒，默认5000)
		 */
		public int connectTimeout = 5000;
		
		/**
		 * 读取超时时长（毫秒，默认5000）
		 */
		public int readTimeout = 5000;

	}

}
