/*
 * Builds a new NacosRegistry from the given registry URL whenever AbstractRegistryFactory asks it
 * to create one.
 */
package com.alibaba.dubbo.registry.nacos;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;

public class NacosRegistryFactory extends AbstractRegistryFactory {

    @Override
    protected Registry createRegistry(URL url) {
        return new NacosRegistry(url);
    }

}
