/*
 * Receives the ApiResult when an asynchronously executed API request completes.
 */
package kd.bos.api.client;

/**
 * api 异步调用回调<br>
 */
@FunctionalInterface
public interface ApiCallback {
	
	void response(ApiResult result);

}
