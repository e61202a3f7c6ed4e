/*
 * Holds a Spring Cloud Registration and the Nacos discovery properties in two final fields, so
 * both can be passed as the single source argument to a KRegistryInstanceTransform such as the
 * Nacos transform.
 */
package kd.bos.mservice.rpc.feign.registry.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;

import org.springframework.cloud.client.serviceregistry.Registration;

public class NacosRegistrationInfo {

    private final Registration registration;
    private final NacosDiscoveryProperties nacosDiscoveryProperties;

    public NacosRegistrationInfo(Registration registration, NacosDiscoveryProperties nacosDiscoveryProperties) {
        this.registration = registration;
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
    }

    public Registration getRegistration() {
        return registration;
    }

    public NacosDiscoveryProperties getNacosDiscoveryProperties() {
        return nacosDiscoveryProperties;
    }
}
