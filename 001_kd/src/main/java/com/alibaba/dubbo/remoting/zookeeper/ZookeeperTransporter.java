package com.alibaba.dubbo.remoting.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.SPI;

/**
 * zookeeper客户端传输层扩展点，默认实现为curator；
 * 具体实现通过url中的client或transporter参数选择。
 */
@FunctionalInterface
@SPI("curator")
public interface ZookeeperTransporter {
    /**
     * 根据url获取zookeeper客户端
     *
     * @param url                       registryUrl
     * @return ZookeeperClient
     */
    @Adaptive({"client", "transporter"})
    ZookeeperClient connect(URL url);

}
