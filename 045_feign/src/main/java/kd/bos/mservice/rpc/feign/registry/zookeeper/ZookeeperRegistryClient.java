/*
 * Builds the Curator client that Spring Cloud ZooKeeper uses from the platform's shared ZooKeeper
 * client, scoped to the root path found in the connect string. Its close method does nothing, so
 * the shared client outlives this bean.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import kd.bos.zk.CuratorFrameworkWrapper;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * Spring Cloud ZooKeeper's client (bean "curatorFramework", swapped in by 051 for
 * mservice.discovery.type=zookeeper): the platform's shared client (054) of the registry address
 * spring.cloud.zookeeper.connect-string (a Dubbo node's run listener sets only the Dubbo registry,
 * dubbo.registry.address, the same ZooKeeper), which may carry credentials and a root path; the
 * registry lives under that root. The shared client stays open when Spring closes this bean.
 */
public class ZookeeperRegistryClient extends CuratorFrameworkWrapper {

	public ZookeeperRegistryClient() {
		// The system property is read only when Spring creates this bean, so it has to be set
		// before the context starts. When spring.cloud.zookeeper.connect-string is unset,
		// dubbo.registry.address is used.
		super(client(System.getProperty("spring.cloud.zookeeper.connect-string", System.getProperty("dubbo.registry.address"))));
	}

	private static CuratorFramework client(String url) {
		CuratorFramework client = ZKFactory.getZKClient(url);
		String root = ZKFactory.getZkRootPath(url);
		// Drops the first and last character of the root, so a root "/kd/" gives the namespace
		// "kd". A root of one character or less leaves the client unscoped.
		return root.length() > 1 ? client.usingNamespace(root.substring(1, root.length() - 1)) : client;
	}

	@Override
	public void close() {
	}
}
