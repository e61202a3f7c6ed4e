package kd.bos.mservice.rpc.feign;

import java.util.Map;

/**
 * Adds headers of its own to every Feign call that does not go through the converter endpoint.
 * Providers are found with {@link java.util.ServiceLoader}
 * ({@code META-INF/services/kd.bos.mservice.rpc.feign.ThridHeadProvider}).
 */
public interface ThridHeadProvider {

	/**
	 * Header names and values; a header the call already carries is kept.
	 */
	Map<String, String> customHeaders();
}
