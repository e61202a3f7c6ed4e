/*
 * Declares one entry point that takes a service name, a method name and an argument array.
 */
package kd.bos.service;

/**
 * The built-in service that calls any catalog service by name (registered for rpc and http).
 */
public interface InvokeService {

	Object invoke(String serviceName, String methodName, Object[] params);
}
