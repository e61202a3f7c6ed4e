/*
 * Declares no behaviour of its own. The constructor passes the Curator client, discovery
 * properties and instance serializer straight to Spring Cloud ZooKeeper's
 * DefaultServiceDiscoveryCustomizer, whose inherited methods build and configure the service
 * discovery.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryProperties;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;

/**
 * Bean "defaultServiceDiscoveryCustomizer" (swapped in by 051 for mservice.discovery.type=zookeeper):
 * the service discovery on the registry client (ZookeeperRegistryClient), under the discovery
 * root, with the discovery's instance serializer, as Spring Cloud ZooKeeper sets it up.
 */
public class DefaultServiceDiscoveryCustomizer extends org.springframework.cloud.zookeeper.support.DefaultServiceDiscoveryCustomizer {

	public DefaultServiceDiscoveryCustomizer(CuratorFramework curator, ZookeeperDiscoveryProperties properties,
			InstanceSerializer<ZookeeperInstance> instanceSerializer) {
		super(curator, properties, instanceSerializer);
	}
}
