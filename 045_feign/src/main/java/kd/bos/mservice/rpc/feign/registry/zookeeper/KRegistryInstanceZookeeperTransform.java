/*
 * Copies the node's own ZooKeeper service instance under the entry's registry app name, so the
 * same address and port answer for each Feign interface the node provides.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.discovery.KRegistryInstance;
import kd.bos.mservice.discovery.KRegistryInstanceTransform;

import org.apache.curator.x.discovery.ServiceInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

/**
 * The ZooKeeper instance of one registry entry: the node's own instance (address, port, id,
 * metadata) under the entry's service name, with the entry's metadata added.
 */
public class KRegistryInstanceZookeeperTransform
		implements KRegistryInstanceTransform<ServiceInstance<ZookeeperInstance>, ServiceInstance<ZookeeperInstance>> {

	@Override
	public ServiceInstance<ZookeeperInstance> transform(KRegistryInstance registryInstance, ServiceInstance<ZookeeperInstance> node) {
		String name = registryInstance.getRegistryAppName();
		// The node's metadata is copied first, so the node's own instance keeps its map. The
		// entry's values then override same-named keys from the node.
		Map<String, String> metadata = new HashMap<>(node.getPayload().getMetadata());
		metadata.put("serverInstanceId", registryInstance.getInstanceId());
		metadata.put("group", registryInstance.getGroup());
		metadata.put("appId", registryInstance.getAppId());
		metadata.put("appGroup", registryInstance.getAppGroup());
		metadata.put("transType", registryInstance.getTransProtocolType());
		// The id stays the node's id, so all of a node's copies share one id under different
		// names. Registration time, service type, URI spec and enabled flag are copied as well.
		return new ServiceInstance<>(name, node.getId(), node.getAddress(), node.getPort(), node.getSslPort(),
				new ZookeeperInstance(node.getPayload().getId(), name, metadata), node.getRegistrationTimeUTC(),
				node.getServiceType(), node.getUriSpec(), node.isEnabled());
	}
}
