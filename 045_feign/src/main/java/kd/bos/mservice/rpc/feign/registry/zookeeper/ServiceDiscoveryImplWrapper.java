/*
 * Wraps Curator's service discovery so that registering the node also registers a copy of it under
 * each Feign interface name, and unregistering removes those copies. The copies come from the
 * "http-zookeeper" transform applied to the current node instance. Each successful copy is
 * recorded in a RegistryFailedRetry, whose timer re-registers any copy ZooKeeper no longer holds
 * and whose delayed hook adds services listed after the node registered. The node field ties these
 * together: null before registration and after unregistration, it stops both replay and copying.
 * All other ServiceDiscovery methods pass straight to the delegate.
 */
package kd.bos.mservice.rpc.feign.registry.zookeeper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.discovery.KRegistryInstanceTransformAdapter;
import kd.bos.mservice.discovery.KRegistryInstanceTransformAdapter.RegistryInstanceWrapper;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.registry.RegistryCallback;
import kd.bos.mservice.rpc.feign.registry.RegistryFailedRetry;

import org.apache.curator.x.discovery.ServiceCacheBuilder;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProviderBuilder;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.support.ServiceDiscoveryCustomizer;

/**
 * Spring Cloud ZooKeeper's service discovery (bean "curatorServiceDiscovery", swapped in by 051
 * for mservice.discovery.type=zookeeper), made by the customizer. Registering the node also
 * registers one service per Feign interface and app ("&lt;cluster&gt;-&lt;interface&gt;" or
 * "&lt;cluster&gt;-&lt;appId&gt;.&lt;interface&gt;[-&lt;group&gt;]", the names Feign callers look up), each
 * an instance of this node; a Feign service registered later is added at once
 * (RegistryFailedRetry).
 */
public class ServiceDiscoveryImplWrapper implements ServiceDiscovery<ZookeeperInstance> {

	private static final Log log = LogFactory.getLog(ServiceDiscoveryImplWrapper.class);

	/**
	 * Built once in the constructor; every ZooKeeper operation goes through it.
	 */
	private final ServiceDiscovery<ZookeeperInstance> delegate;

	/**
	 * Volatile because the retry timer thread and the callbacks read it while registration threads
	 * set it.
	 */
	private volatile ServiceInstance<ZookeeperInstance> node;

	/**
	 * Created with the wrapper, so a second wrapper replaces the first under the same name and
	 * stops its replay.
	 */
	private final RegistryFailedRetry<ServiceInstance<ZookeeperInstance>> registryFailedRetry = RegistryFailedRetry.getInstance(
			"ZookeeperServiceDiscovery", new RegistryCallback<ServiceInstance<ZookeeperInstance>>() {

				@Override
				public void doRegistry(ServiceInstance<ZookeeperInstance> service) throws Exception {
					// Replays only while the node is registered, and only when ZooKeeper lacks
					// that name and id, so an instance still present is left alone.
					if (node != null && delegate.queryForInstance(service.getName(), service.getId()) == null) {
						delegate.registerService(service);
					}
				}

				@Override
				public void unRegistry(ServiceInstance<ZookeeperInstance> service) throws Exception {
					delegate.unregisterService(service);
				}

				@Override
				public void initRegistryDelay(String interfaceName, String appid) {
					// Computes the name to match against each copy's registry app name; copies of
					// other services are skipped.
					String name = appid == null ? RegisterAppNameUtils.getRegisterInterfaceName(interfaceName)
							: RegisterAppNameUtils.getRegisterAppName(appid, interfaceName);
					// registryList transforms all entries again, so the match picks out only the
					// new service's copies.
					for (RegistryInstanceWrapper<ServiceInstance<ZookeeperInstance>> instance : registryList()) {
						if (instance.getRegistryAppName().equals(name)) {
							registerInterface(instance, appid);
						}
					}
				}
			});

	public ServiceDiscoveryImplWrapper(ServiceDiscoveryCustomizer customizer) {
		this.delegate = customizer.customize(ServiceDiscoveryBuilder.builder(ZookeeperInstance.class));
	}

	@Override
	public void registerService(ServiceInstance<ZookeeperInstance> service) throws Exception {
		// The node itself is registered first and only then stored, so registryList sees it.
		delegate.registerService(service);
		node = service;
		// Every listed copy is tried here; a failure is logged for that copy and the rest
		// continue.
		for (RegistryInstanceWrapper<ServiceInstance<ZookeeperInstance>> instance : registryList()) {
			registerInterface(instance, null);
		}
		// Only from here on are later services forwarded through initRegistryDelay and replays
		// scheduled.
		registryFailedRetry.finishBaseInit();
	}

	private Collection<RegistryInstanceWrapper<ServiceInstance<ZookeeperInstance>>> registryList() {
		// Before registration or after unregistration there is nothing to copy.
		if (node == null) {
			return Collections.emptyList();
		}
		// Finds the transform and checks its type arguments on every call; the anonymous subclass
		// carries those arguments.
		return KRegistryInstanceTransformAdapter.getAdapter(FeignServiceRegister.REGISTRY_SOURCE, "zookeeper",
				new KRegistryInstanceTransformAdapter.SourceRegistryType<ServiceInstance<ZookeeperInstance>, ServiceInstance<ZookeeperInstance>>() {
				}).getRegistryList(node);
	}

	/**
	 * On failure nothing is recorded, so the timer will not replay that copy either.
	 */
	private void registerInterface(RegistryInstanceWrapper<ServiceInstance<ZookeeperInstance>> instance, String appid) {
		try {
			delegate.registerService(instance.getInstacne());
			registryFailedRetry.addRegistery(instance.getInstacne());
			registryFailedRetry.hasInitRegistery(instance.getInterfaceName(), appid);
		} catch (Exception e) {
			log.error("zookeeper registry of " + instance.getRegistryAppName() + " failed", e);
		}
	}

	@Override
	public void start() throws Exception {
		delegate.start();
	}

	@Override
	public void updateService(ServiceInstance<ZookeeperInstance> service) throws Exception {
		delegate.updateService(service);
	}

	@Override
	public void unregisterService(ServiceInstance<ZookeeperInstance> service) throws Exception {
		// The copies are listed while node is still set, because registryList needs it. Clearing
		// node before removal keeps the replay task from adding copies back.
		Collection<RegistryInstanceWrapper<ServiceInstance<ZookeeperInstance>>> instances = registryList();
		node = null;
		delegate.unregisterService(service);
		// Each copy is handled on its own; a failure is logged and the remaining copies are still
		// removed.
		for (RegistryInstanceWrapper<ServiceInstance<ZookeeperInstance>> instance : instances) {
			try {
				// the delegate keeps one entry per id, which the node's instances share: only the
				// entry registered just before is removed
				delegate.registerService(instance.getInstacne());
				delegate.unregisterService(instance.getInstacne());
			} catch (Exception e) {
				log.error("zookeeper unregistry of " + instance.getRegistryAppName() + " failed", e);
			}
		}
	}

	@Override
	public ServiceCacheBuilder<ZookeeperInstance> serviceCacheBuilder() {
		return delegate.serviceCacheBuilder();
	}

	@Override
	public Collection<String> queryForNames() throws Exception {
		// The names include the interface copies, since they are ordinary services in ZooKeeper.
		return delegate.queryForNames();
	}

	@Override
	public Collection<ServiceInstance<ZookeeperInstance>> queryForInstances(String name) throws Exception {
		return delegate.queryForInstances(name);
	}

	@Override
	public ServiceInstance<ZookeeperInstance> queryForInstance(String name, String id) throws Exception {
		return delegate.queryForInstance(name, id);
	}

	@Override
	public ServiceProviderBuilder<ZookeeperInstance> serviceProviderBuilder() {
		return delegate.serviceProviderBuilder();
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}
}
