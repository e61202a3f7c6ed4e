/*
 * Resolves registry setup through the adaptive AbstractRegistryStrategy extension; registryInit
 * forwards the URL to whichever strategy is currently held.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.config.RegistryConfig;

public class RegistryStrategyContext {

    private static AbstractRegistryStrategy registryStrategyService = ExtensionLoader.getExtensionLoader(AbstractRegistryStrategy.class).getAdaptiveExtension();

    /**
     * Replaces the static strategy, so constructing a single instance changes what every later
     * registryInit call uses.
     */
    public RegistryStrategyContext(AbstractRegistryStrategy registryStrategyService) {
        RegistryStrategyContext.registryStrategyService = registryStrategyService;
    }

    public static RegistryConfig registryInit(URL url){
        return registryStrategyService.createRegistryConfig(url);
    }
}
