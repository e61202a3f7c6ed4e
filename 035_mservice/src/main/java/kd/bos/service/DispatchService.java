package kd.bos.service;

/**
 * The RPC dispatch service of the platform; its provider entries are named after this interface.
 */
public interface DispatchService {

	/**
	 * Calls methodName on the service that factoryName's static getService(serviceName) gives.
	 */
	Object invoke(String factoryName, String serviceName, String methodName, Object... params) throws Exception;
}
