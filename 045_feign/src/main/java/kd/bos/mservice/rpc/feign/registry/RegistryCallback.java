/*
 * Callback contract of RegistryFailedRetry. T is the registry's own registration type, and the
 * register and remove methods may throw any exception.
 */
package kd.bos.mservice.rpc.feign.registry;

/**
 * What a service registry does for RegistryFailedRetry: register or remove one recorded
 * registration, and register a service that arrives after the registry's first registration.
 */
public interface RegistryCallback<T> {

	void doRegistry(T service) throws Exception;

	void unRegistry(T service) throws Exception;

	void initRegistryDelay(String interfaceName, String appid);
}
