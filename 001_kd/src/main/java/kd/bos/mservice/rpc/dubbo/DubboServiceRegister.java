/*
 * Records consumer and service configurations with DubboBeanManager under names ending in
 * ".consumer" or ".service", and also passes services to ExtraRegisterStartService.
 */
package kd.bos.mservice.rpc.dubbo;

import kd.bos.mservice.spi.rpc.MServiceRegister;
import kd.bos.service.register.extra.ExtraRegisterStartService;

public class DubboServiceRegister implements MServiceRegister {

	@Override
	public void registerConsumer(String name, String config) {
		// For example, "foo" becomes "foo.consumer", while "foo.consumer" is kept as it is.
		String key = name;
		if (!name.endsWith(".consumer")) {
			key = key + ".consumer";
		}
		DubboBeanManager.registerConfig(key, config);
	}

	@Override
	public void registerService(String name, String config) {
		String key = name;
		if (!name.endsWith(".service")) {
			key = key + ".service";
		}
		DubboBeanManager.registerConfig(key, config);
		// Receives the name as passed in, without the suffix.
		ExtraRegisterStartService.start(name, config);
	}

}
