/*
 * Builds a Nacos Instance for one registry entry, taking the address and identity fields from the
 * KRegistryInstance and the cluster, weight, enabled and ephemeral settings from the discovery
 * properties carried in NacosRegistrationInfo.
 */
package kd.bos.mservice.rpc.feign.registry.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.HashMap;

import kd.bos.mservice.discovery.KRegistryInstance;
import kd.bos.mservice.discovery.KRegistryInstanceTransform;

import org.springframework.cloud.client.serviceregistry.Registration;

public class KRegistryInstanceNacosTransform implements KRegistryInstanceTransform<NacosRegistrationInfo, Instance> {

    @Override
    public Instance transform(KRegistryInstance registryInstance, NacosRegistrationInfo nacosRegistrationInfo) {
        Registration registration = nacosRegistrationInfo.getRegistration();
        NacosDiscoveryProperties nacosDiscoveryProperties = nacosRegistrationInfo.getNacosDiscoveryProperties();

        Instance instance = new Instance();
        instance.setIp(registryInstance.getHost());
        instance.setPort(registryInstance.getPort());
        instance.setClusterName(nacosDiscoveryProperties.getClusterName());
        instance.setWeight(nacosDiscoveryProperties.getWeight());
        instance.setEnabled(nacosDiscoveryProperties.isInstanceEnabled());
        // The registration metadata is copied into a new HashMap before the keys below are added,
        // so addMetadata writes to this instance's own map and not to the registration's map.
        instance.setMetadata(new HashMap<>(registration.getMetadata()));
        instance.setEphemeral(nacosDiscoveryProperties.isEphemeral());
        // These five keys are added after the copy, so if the registration metadata already holds
        // any of them, the registry instance's value wins.
        instance.addMetadata("serverInstanceId", registryInstance.getInstanceId());
        instance.addMetadata("group", registryInstance.getGroup());
        instance.addMetadata("appId", registryInstance.getAppId());
        instance.addMetadata("appGroup", registryInstance.getAppGroup());
        instance.addMetadata("transType", registryInstance.getTransProtocolType());

        return instance;
    }
}
