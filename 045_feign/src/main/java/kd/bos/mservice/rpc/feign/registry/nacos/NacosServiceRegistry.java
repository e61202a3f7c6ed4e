/*
 * Registers this node in Nacos under one name per interface and keeps a retry service informed of
 * each entry. register first caches a model Instance, then asks the "http"/"nacos" transform
 * adapter for one wrapped instance per interface. It registers each under the configured group,
 * records it with the retry service, and then calls finishBaseInit. Later registrations come
 * through the callback's initRegistryDelay, which copies the cached model, so register or
 * setStatus must have set modelInstance first; until then it does nothing. deregister, setStatus
 * and getStatus work on the Registration's own service id.
 */
package kd.bos.mservice.rpc.feign.registry.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.discovery.KRegistryInstanceTransformAdapter;
import kd.bos.mservice.rpc.feign.registry.RegistryCallback;
import kd.bos.mservice.rpc.feign.registry.RegistryFailedRetry;
import kd.bos.util.WebPortUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.util.ReflectionUtils;

public class NacosServiceRegistry extends com.alibaba.cloud.nacos.registry.NacosServiceRegistry {

	private final static String LOG_MESSAGE_INFO = "nacos registry, {} {} {}:{} register finished";
	private final static String LOG_MESSAGE_ERROR = "nacos registry, {} register failed...{},";

    /**
     * Logs under the parent registry class's name, so output from this subclass lands in the same
     * log category.
     */
    private final static Logger log = LoggerFactory.getLogger(com.alibaba.cloud.nacos.registry.NacosServiceRegistry.class);

    private final static String STATUS_UP = "UP";
    private final static String STATUS_DOWN = "DOWN";

	/**
	 * First Instance built from a Registration; set only while null by cacheNacosModelInstance or
	 * getNacosInstanceFromRegistration, never replaced, and copied for each delayed registration.
	 */
	private Instance modelInstance;

	// 失败重试服务，这里业务逻辑全部封装到实现对象里面
	private RegistryFailedRetry registryFailedRetry = RegistryFailedRetry.getInstance(
			"NacosServiceRegistry", new RegistryCallback<NacosRegistryInfo>() {

				// Failures are logged and swallowed here, unlike in register and
				// initRegistryDelay, so a failed replay does not throw back to the retry service.
				@Override
				public void doRegistry(NacosRegistryInfo service) throws Exception {
					NamingService namingService = namingService();
					try {
						namingService.registerInstance(service.getAppName(), service.getGroup(), service.getInstance());
					} catch (Exception ex) {
						log.error(LOG_MESSAGE_ERROR, service.getAppName(), service.getInstance(), ex);
					}
				}

				@Override
				public void unRegistry(NacosRegistryInfo service) throws Exception {
					NamingService namingService = namingService();
					try {
						Instance instance = service.getInstance();
						// The entry is removed by ip, port and the currently configured cluster
						// name, not by passing the stored instance object.
						namingService.deregisterInstance(service.getAppName(), service.getGroup(), instance.getIp(),
								instance.getPort(), nacosDiscoveryProperties.getClusterName());
					} catch (Exception e) {
						log.error("ERR_NACOS_DEREGISTER, de-register failed...{},", service.toString(), e);
					}
				}

				@Override
				public void initRegistryDelay(String interfaceName, String appid) {
					NamingService namingService = namingService();

					// Without a cached model, for example when register returned early on a
					// web-only node, the delayed registration is skipped silently.
					if (modelInstance == null) {
						return;
					}

					// This is a copy of the shared model, so the serverAppId written below stays
					// on this registration only.
					Instance curInstance = copyInstance(modelInstance);
					// A null appid registers under a name derived from the interface alone;
					// otherwise the name combines appid and interface, and the appid also goes
					// into metadata and the retry record.
					if (appid == null) {
						// appid等于null，那么接下来就需要进行注册
						String appName = RegisterAppNameUtils.getRegisterInterfaceName(interfaceName);
						String group = nacosDiscoveryProperties.getGroup();
						try {
							namingService.registerInstance(appName, group, curInstance);
							// 以下为了后续调用失败重试方便
							NacosRegistryInfo registryInfo = new NacosRegistryInfo().withAppName(appName)
									.withGroup(group).withInstance(curInstance);
							registryFailedRetry.addRegistery(registryInfo);
							registryFailedRetry.hasInitRegistery(interfaceName, null);
							log.info(LOG_MESSAGE_INFO, group, appName, curInstance.getIp(), curInstance.getPort());
						} catch (Exception ex) {
							log.error(LOG_MESSAGE_ERROR, appName, curInstance.toString(), ex);
							// ReflectionUtils rethrows runtime exceptions and errors as they are
							// and wraps checked ones in an UndeclaredThrowableException, so the
							// caller still sees the failure after it is logged.
							ReflectionUtils.rethrowRuntimeException(ex);
						}
					} else {
						// 有serverAppId的情况
						String appName = RegisterAppNameUtils.getRegisterAppName(appid, interfaceName);
						String group = nacosDiscoveryProperties.getGroup();
						curInstance.addMetadata("serverAppId", appid);
						try {
							namingService.registerInstance(appName, group, curInstance);
							// 以下为了后续调用失败重试方便
							NacosRegistryInfo registryInfo = new NacosRegistryInfo().withAppName(appName)
									.withAppId(appid).withGroup(group).withInstance(curInstance);
							registryFailedRetry.addRegistery(registryInfo);
							registryFailedRetry.hasInitRegistery(interfaceName, appid);
							log.info(LOG_MESSAGE_INFO, group, appName, curInstance.getIp(), curInstance.getPort());
						} catch (Exception ex) {
							log.error(LOG_MESSAGE_ERROR, appName, curInstance.toString(), ex);
							ReflectionUtils.rethrowRuntimeException(ex);
						}
					}

				}
			});

	private final NacosDiscoveryProperties nacosDiscoveryProperties;

	@Autowired
	private NacosServiceManager nacosServiceManager;

	public NacosServiceRegistry(NacosDiscoveryProperties nacosDiscoveryProperties) {
		super(nacosDiscoveryProperties);
		this.nacosDiscoveryProperties = nacosDiscoveryProperties;
	}

	public void register(Registration registration) {
		 // Skips everything, including the model cache and finishBaseInit, when this node is a web
		 // node not combined with the microservice part.
		 if (WebPortUtil.isWebNode() && !kd.bos.instance.Instance.isWebMserviceInOne()) {
		 	//如果  是web节点， 但是不是web和服务在一起， 那么跳过注册
		 	return;
		 }
		// Must run before any delayed registration, because initRegistryDelay copies modelInstance
		// and does nothing while it is null.
		cacheNacosModelInstance(registration);
        NacosRegistrationInfo nacosRegistrationInfo = new NacosRegistrationInfo(registration, nacosDiscoveryProperties);
		KRegistryInstanceTransformAdapter<NacosRegistrationInfo,Instance> transformAdapter = KRegistryInstanceTransformAdapter.getAdapter(
				"http", "nacos",
				new KRegistryInstanceTransformAdapter.SourceRegistryType<NacosRegistrationInfo,Instance>(){});
		// One wrapper per interface, each carrying its own instance and registry app name; all of
		// them go under the same configured group.
		List<KRegistryInstanceTransformAdapter.RegistryInstanceWrapper<Instance>> instances = transformAdapter.getRegistryList(nacosRegistrationInfo);
		for (KRegistryInstanceTransformAdapter.RegistryInstanceWrapper<Instance> nacosInstanceWarpper : instances) {
			Instance nacosInstance = nacosInstanceWarpper.getInstacne();
			String interfaceName = nacosInstanceWarpper.getInterfaceName();
			String group = nacosDiscoveryProperties.getGroup();
			String appName = nacosInstanceWarpper.getRegistryAppName();
			try {
				namingService().registerInstance(appName, group, nacosInstance);
				// 以下为了后续调用失败重试方便
				NacosRegistryInfo registryInfo = new NacosRegistryInfo().withAppName(appName)
						.withGroup(group).withInstance(nacosInstance);
				registryFailedRetry.addRegistery(registryInfo);
				registryFailedRetry.hasInitRegistery(interfaceName, null);
				log.info(LOG_MESSAGE_INFO, group, appName, nacosInstance.getIp(), nacosInstance.getPort());
			} catch (Exception ex) {
				log.error(LOG_MESSAGE_ERROR, appName, registration.toString(), ex);
				// The first failure leaves the loop, so the remaining interfaces are not
				// registered and finishBaseInit is not reached.
				ReflectionUtils.rethrowRuntimeException(ex);
			}
		}

		// Reached only after every wrapper registered without an exception.
		registryFailedRetry.finishBaseInit();
	}

	public void deregister(Registration registration) {

		log.info("De-registering from Nacos Server now...");

		String id = registration.getServiceId();

		// A null or empty service id leaves nothing to remove, so the method returns after a
		// warning.
		if (id == null || "".equals(id)) {
			log.warn("No dom to de-register for nacos client...");
			return;
		}

		NamingService namingService = namingService();
		String serviceId = registration.getServiceId();
		String group = nacosDiscoveryProperties.getGroup();
		try {
			// Only the entry under the registration's own service id is removed; an error is
			// logged and the method still logs that it finished.
			namingService.deregisterInstance(serviceId, group, registration.getHost(), registration.getPort(),
					nacosDiscoveryProperties.getClusterName());
		} catch (Exception e) {
			log.error("ERR_NACOS_DEREGISTER, de-register failed...{},", registration.toString(), e);
		}

		log.info("De-registration finished.");
	}

	public void close() {
		try {
			nacosServiceManager.nacosServiceShutDown();
		} catch (NacosException e) {
			log.error("Nacos namingService shutDown failed", e);
		}
	}

	public void setStatus(Registration registration, String status) {
		// Only UP and DOWN in any letter case are accepted, so "down" disables the instance and
		// "Up" enables it; any other value is logged and ignored.
		if (!STATUS_UP.equalsIgnoreCase(status) && !STATUS_DOWN.equalsIgnoreCase(status)) {
			log.warn("can't support status {},please choose UP or DOWN", status);
			return;
		}
		String serviceId = registration.getServiceId();
		// A fresh Instance is built from the registration and configuration, not read from Nacos;
		// only its enabled flag reflects the requested status.
		Instance instance = getNacosInstanceFromRegistration(registration);
		if (STATUS_DOWN.equalsIgnoreCase(status)) {
			instance.setEnabled(false);
		} else {
			instance.setEnabled(true);
		}
		try {
			Properties nacosProperties = nacosDiscoveryProperties.getNacosProperties();
			nacosServiceManager.getNamingMaintainService(nacosProperties).updateInstance(serviceId,
					nacosDiscoveryProperties.getGroup(), instance);
		} catch (Exception e) {
			// Unlike deregister, an update failure is thrown to the caller.
			throw new RuntimeException("update nacos instance status fail", e);
		}
	}

	public Object getStatus(Registration registration) {
		String serviceName = registration.getServiceId();
		Object status = null;
		try {
			List<Instance> instances = namingService().getAllInstances(serviceName);
			for (Instance instance : instances) {
				// The node is matched by the configured discovery ip (ignoring case) and port, not
				// by the registration's host; the first match gives UP or DOWN from its enabled
				// flag.
				if(instance.getIp().equalsIgnoreCase(nacosDiscoveryProperties.getIp()) && instance.getPort() == nacosDiscoveryProperties.getPort()){
					return instance.isEnabled() ? STATUS_UP : STATUS_DOWN;
				}
			}
		} catch (Exception e) {
			log.error("get all instance of {} error,", serviceName, e);
		}
		// Null when no instance matches or the lookup failed.
		return status;
	}

	/**
	 * Builds an Instance from the registration's host, port and metadata plus the discovery
	 * settings, tagged with this process's serverInstanceId; it also becomes modelInstance if none
	 * is cached yet.
	 */
	private Instance getNacosInstanceFromRegistration(Registration registration) {
		Instance instance = new Instance();
		instance.setIp(registration.getHost());
		instance.setPort(registration.getPort());
		instance.setWeight(nacosDiscoveryProperties.getWeight());
		instance.setClusterName(nacosDiscoveryProperties.getClusterName());
		instance.setEnabled(nacosDiscoveryProperties.isInstanceEnabled());
		instance.setMetadata(registration.getMetadata());
		instance.setEphemeral(nacosDiscoveryProperties.isEphemeral());
		/**
		 * 增加唯一标识 避免ip:port相同而两个服务同时注册
		 */
		instance.addMetadata("serverInstanceId", kd.bos.instance.Instance.getInstanceId());


		if (modelInstance == null) {
			modelInstance = instance;
		}

		return instance;
	}

	// 以便后续注册使用
	private Instance cacheNacosModelInstance(Registration registration) {
		// Builds the same Instance as getNacosInstanceFromRegistration; register ignores the
		// return value and calls this so that modelInstance is set on the first call.
		Instance instance = new Instance();
		instance.setIp(registration.getHost());
		instance.setPort(registration.getPort());
		instance.setWeight(nacosDiscoveryProperties.getWeight());
		instance.setClusterName(nacosDiscoveryProperties.getClusterName());
		instance.setEnabled(nacosDiscoveryProperties.isInstanceEnabled());
		instance.setMetadata(registration.getMetadata());
		instance.setEphemeral(nacosDiscoveryProperties.isEphemeral());
		/**
		 * 增加唯一标识 避免ip:port相同而两个服务同时注册
		 */
		instance.addMetadata("serverInstanceId", kd.bos.instance.Instance.getInstanceId());

		if (modelInstance == null) {
			modelInstance = instance;
		}

		return instance;
	}

	private NamingService namingService() {
		// The naming service is fetched from the manager with the current Nacos properties on each
		// call, not held in a field.
		return nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties());
	}

	private static Instance copyInstance(Instance source) {
		Instance copy = new Instance();
		copy.setIp(source.getIp());
		copy.setPort(source.getPort());
		copy.setWeight(source.getWeight());
		copy.setClusterName(source.getClusterName());
		copy.setEnabled(source.isEnabled());
		copy.setHealthy(source.isHealthy());
		copy.setEphemeral(source.isEphemeral());
		// Metadata goes into a new HashMap, so keys added to the copy leave the source's map
		// unchanged.
		copy.setMetadata(new HashMap<>(source.getMetadata()));
		return copy;
	}

	/**
	 * Retry record for one Nacos registration: service name, group, instance and, only for
	 * serverAppId registrations, the app id. Its with* setters return this for chaining.
	 */
	public class NacosRegistryInfo {
		private String appName;

		private String group;

		private String appId;

		private Instance instance;

		public String getAppName() {
			return appName;
		}

		public NacosRegistryInfo withAppName(String appName) {
			this.appName = appName;
			return this;
		}

		public String getGroup() {
			return group;
		}

		public NacosRegistryInfo withGroup(String group) {
			this.group = group;
			return this;
		}

		public Instance getInstance() {
			return instance;
		}

		public NacosRegistryInfo withInstance(Instance instance) {
			this.instance = instance;
			return this;
		}

		public String getAppId() {
			return appId;
		}

		public NacosRegistryInfo withAppId(String appId) {
			this.appId = appId;
			return this;
		}
	}
}
