/*
 * Dubbo extension point that builds a RegistryConfig. The adaptive proxy picks the implementation
 * named by the URL's protocol and falls back to zookeeper.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.SPI;
import com.alibaba.dubbo.config.RegistryConfig;

@SPI("zookeeper")
public interface AbstractRegistryStrategy {

    //生成RegistryConfig信息
    @Adaptive("protocol")
    RegistryConfig createRegistryConfig(URL url);
}
