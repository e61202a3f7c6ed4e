/*
 * Builds a RegistryConfig for Nacos from system properties and uses the URL only for its protocol.
 * It then initializes the shared naming service and touches NacosRegistryConfig, so that class's
 * static settings are computed before the config is returned.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy.nacos;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

import kd.bos.encrypt.Encrypters;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryService;
import kd.bos.mservice.rpc.dubbo.registry.strategy.AbstractRegistryStrategy;

public class NacosRegistryStrategy implements AbstractRegistryStrategy {

    @Override
    public RegistryConfig createRegistryConfig(URL url) {
        KDRegistryConfig registry = new KDRegistryConfig();
        registry.setAddress(System.getProperty("nacos.registry.address",
                System.getProperty("dubbo.registry.address")));
        registry.setProtocol(url.getProtocol());

        // Only the exact string "false" disables registration; an unset property leaves the
        // default in place.
        if("false".equals(System.getProperty("dubbo.registry.register"))) {
            registry.setRegister(false);
        }
        registry.setUsername(System.getProperty("nacos.registry.username"));
        // The password property holds an encoded value, which Encrypters decodes before it is set.
        registry.setPassword(Encrypters.decode(System.getProperty("nacos.registry.password")));
        NacosRegistryService.init();
        NacosRegistryConfig.init();
        return registry;
    }
}
