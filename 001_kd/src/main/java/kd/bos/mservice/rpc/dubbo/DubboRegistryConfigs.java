/*
 * Builds and caches one set of Dubbo application, registry, protocol, provider and consumer
 * settings for each protocol name, all read from JVM system properties. getDubboRegistryConfigs
 * builds the set on the first request for a name. It wires the provider and consumer to the shared
 * application and protocol objects. It then attaches one registry list holding the primary
 * registry and, when HA is enabled, a backup ZooKeeper registry. Later calls with the same name
 * return the cached instance, so property changes made after the first call do not reach it.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.RegistryConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mservice.common.limit.KServiceLimitUtil;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.strategy.RegistryStrategyContext;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

public class DubboRegistryConfigs {

	private ApplicationConfig applicationConfig;
	private RegistryConfig registryConfig;
	/**
	 * Stays null unless ha.component.enable is true when the set is built.
	 */
	private RegistryConfig backupRegistryConfig;
	private ProtocolConfig protocolConfig;
	private ProviderConfig providerConfig;
	private ConsumerConfig consumerConfig;
	/**
	 * One list object shared by the application, provider and consumer configs, with the primary
	 * registry first and the backup second when HA is on.
	 */
	private List<RegistryConfig> registryConfigs = new ArrayList<>(2);

	/**
	 * Keyed by protocol name, such as "dubbo" or "http"; computeIfAbsent builds each key once,
	 * even when first calls run concurrently.
	 */
	private static Map<String, DubboRegistryConfigs> configsMap = new ConcurrentHashMap<>();

	private static final String DUBBO_PROTOCOL_THREADS = "dubbo.protocol.threads";
	
	private static final String HEALTH_ACTIVE ="healthactive";
	
	private DubboRegistryConfigs() {
	}

	public static DubboRegistryConfigs getDubboRegistryConfigs(String protal) {
		// If any step throws, for example on a non-numeric timeout property, the exception reaches
		// the caller and nothing is cached, so the next call builds again.
		return configsMap.computeIfAbsent(protal, k -> {
			DubboRegistryConfigs config = new DubboRegistryConfigs();
			// The URL carries only the registry protocol, "zookeeper" by default, and the strategy
			// chosen from it builds the primary registry.
			config.registryConfig = RegistryStrategyContext
					.registryInit(new URL(null, null, 0).setProtocol(
							System.getProperty("dubbo.registry.protocol", "zookeeper")));
			config.applicationConfig = createApplicationConfig();
			config.protocolConfig = createProtocolConfig(protal);
			config.providerConfig = createProviderConfig(protal);
			config.consumerConfig = createConsumerConfig(protal);

			// The provider needs both protocol and application; the consumer needs only the
			// application.
			config.providerConfig.setProtocol(config.protocolConfig);
			config.providerConfig.setApplication(config.applicationConfig);
			config.consumerConfig.setApplication(config.applicationConfig);
		
			config.registryConfigs.add(config.registryConfig);
			// Boolean.getBoolean is true only when the system property equals "true", ignoring
			// case.
			boolean haEnable = Boolean.getBoolean("ha.component.enable");
			if (haEnable) {
				// With a backup present, startup checking is turned off on both registries.
				config.registryConfig.setCheck(false);
				config.backupRegistryConfig = createBackupRegistryConfig();
				config.backupRegistryConfig.setCheck(false);
				config.registryConfigs.add(config.backupRegistryConfig);
			}

			// All three configs receive the same list instance, so a registry added to it later is
			// seen by each of them.
			config.applicationConfig.setRegistries(config.registryConfigs);
            config.providerConfig.setRegistries(config.registryConfigs);
			config.consumerConfig.setRegistries(config.registryConfigs);
			return config;
			
		});
	}

	private static ConsumerConfig createConsumerConfig(String protocolName) {
		ConsumerConfig consumer = new ConsumerConfig();
		String timeout = System.getProperty("dubbo.consumer.timeout", "1000");
		consumer.setTimeout(Integer.parseInt(timeout));

		String retries = System.getProperty("dubbo.consumer.retries", "0");
		consumer.setRetries(Integer.parseInt(retries));
		
		// The property is named "dubbo.consumers.loadbalance", plural, unlike the provider's
		// "dubbo.provider.loadbalance".
		String loadbalance = System.getProperty("dubbo.consumers.loadbalance", HEALTH_ACTIVE);
		consumer.setLoadbalance(loadbalance);
		
		// Both "leastactive" and the default "healthactive" get the "activelimit" filter; any
		// other strategy gets no filter.
		if("leastactive".equals(loadbalance) || HEALTH_ACTIVE.equals(loadbalance)) {
			consumer.setFilter("activelimit");
		}

		// The client transporter depends on the protocol: "dubbo" defaults to netty4, "http" to
		// simple, and any other name reads "<name>.protocol.transporter" with netty4 as the
		// default.
		String transClient;
		if ("dubbo".equals(protocolName)) {
			transClient = System.getProperty("dubbo.protocol.transporter", "netty4").trim();
		} else if ("http".equals(protocolName)) {
			transClient = System.getProperty("http.protocol.transporter", "simple").trim();
		} else {// 挂载其他应用的协议
			transClient = System.getProperty(protocolName + ".protocol.transporter", "netty4").trim();
		}
		consumer.setClient(transClient);
		return consumer;
	}

	private static ProviderConfig createProviderConfig(String protal) {
		ProviderConfig provider = new ProviderConfig();

		String timeout = System.getProperty("dubbo.provider.timeout", "1000");
		provider.setTimeout(Integer.parseInt(timeout));

		String retries = System.getProperty("dubbo.provider.retries", "0");
		provider.setRetries(Integer.parseInt(retries));

		String loadbalance = System.getProperty("dubbo.provider.loadbalance", HEALTH_ACTIVE);
		provider.setLoadbalance(loadbalance);

		// Unlike createProtocolConfig, dispatcher, thread pool and thread count are set here only
		// when their properties exist, with no defaults.
		String dispatcher = System.getProperty("dubbo.protocol.dispatcher");
		if (dispatcher != null) {
			provider.setDispatcher(dispatcher);
		}

		String threadpool = System.getProperty("dubbo.protocol.threadpool");
		if (threadpool != null) {
			provider.setThreadpool(threadpool.trim());
		}

		String threads = System.getProperty(DUBBO_PROTOCOL_THREADS);
		if (threads != null) {
			provider.setThreads(Integer.parseInt(threads.trim()));
		}
		
		provider.setInstanceId(Instance.getInstanceId());
		
		// The server transporter follows the consumer's client choice, except that http defaults
		// to tomcat instead of simple.
		String server;
		if ("dubbo".equals(protal)) {
			server = System.getProperty("dubbo.protocol.transporter", "netty4");
		} else if ("http".equals(protal)) {
			server = System.getProperty("http.protocol.transporter", "tomcat");
		} else {// 挂载其他应用的协议
			server = System.getProperty(protal + ".protocol.transporter", "netty4");
		}
		provider.setServer(server);

		return provider;

	}

	private static ApplicationConfig createApplicationConfig() {
		String name = System.getProperty("dubbo.application.name", "ierp");
		ApplicationConfig ac = new ApplicationConfig(name);
		return ac;
	}

	private static ProtocolConfig createProtocolConfig(String protocolName) {

		ProtocolConfig protocol = new ProtocolConfig();

		protocol.setName(protocolName);

		String dispatcher = System.getProperty("dubbo.protocol.dispatcher", "all");
		protocol.setDispatcher(dispatcher);

		String threadpool = System.getProperty("dubbo.protocol.threadpool", "cached");
		protocol.setThreadpool(threadpool);

		String threads = System.getProperty(DUBBO_PROTOCOL_THREADS, "200");
		protocol.setThreads(Integer.parseInt(threads.trim()));

		String port = System.getProperty("dubbo.protocol.port", "20880").trim();

		// The port depends on the protocol: "dubbo" reads dubbo.protocol.port (20880), "http"
		// reads http.protocol.port (2880), and any other name reads "<name>.protocol.port"
		// (20880).
		if ("dubbo".equals(protocolName)) {
			port = System.getProperty("dubbo.protocol.port", "20880").trim();
		} else if ("http".equals(protocolName)) {
			port = System.getProperty("http.protocol.port", "2880").trim();
		} else {
			port = System.getProperty(protocolName + ".protocol.port", "20880").trim();
		}

		protocol.setPort(Integer.parseInt(port));
		// Dubbo sets a protocol from dubbo.protocol.<id>.port before dubbo.protocol.port: http keeps its own port
		protocol.setId(protocolName);
		// For example, "http" with no port property writes dubbo.protocol.http.port=2880.
		System.setProperty("dubbo.protocol." + protocolName + ".port", port);
		
		// The long size limit is cast to int for the payload setting.
		long payload = KServiceLimitUtil.getLimitSize();
		protocol.setPayload((int)payload);
		
		String host = System.getProperty("dubbo.protocol.host");
		if (host != null) {
			protocol.setHost(host);
		}
		return protocol;
	}

	private static RegistryConfig createBackupRegistryConfig() {
		KDRegistryConfig registry = new KDRegistryConfig();
		String protocol = System.getProperty("dubbo.registry.protocol", "zookeeper");
		String url = System.getProperty("ha.zookeeper.backup");
		// Stops startup with an Error, not an exception, when the backup address is judged empty.
		if (StringUtils.isEmpty(url) && (url == null || url.trim().length() == 0)) {

			throw new Error(String.format("Dubbo starting failed, %s is not configured.", "dubbo.registry.address.backup"));
		}

		// The address and the root path both come from the same ha.zookeeper.backup value.
		registry.setAddress(ZKFactory.getZkAddress(url));
		registry.setProtocol(protocol);

		// Registration is turned off only when the property is exactly "false".
		if ("false".equals(System.getProperty("dubbo.registry.register"))) {
			registry.setRegister(false);
		}

		String dubboRPath = ZKFactory.getZkRootPath(url);

		registry.setFaultTolerant(true);

		String split = System.getProperty("dubbo.registry.clusterSplit");
		// The cluster-split root applies when clusterSplit is unset or "true" and a cluster name
		// exists. For example, prefix "/p/" and cluster "c1" give "/p/kdubbo/c1"; otherwise the
		// root is "/p/dubbo". The prefix is joined without adding a separator.
		if (split == null || "true".equals(split)) {
			if (Instance.getClusterName() != null) {
				registry.setRoot(dubboRPath + "kdubbo/" + Instance.getClusterName());
			} else {
				registry.setRoot(dubboRPath + "dubbo");
			}
		} else {
			registry.setRoot(dubboRPath + "dubbo");
		}

		return registry;
	}

	public ApplicationConfig getApplicationConfig() {
		return applicationConfig;
	}

	public RegistryConfig getRegistryConfig() {
		return registryConfig;
	}

	public RegistryConfig getBackupRegistryConfig() {
		return backupRegistryConfig;
	}

	public ProtocolConfig getProtocolConfig() {
		return protocolConfig;
	}

	public ProviderConfig getProviderConfig() {
		return providerConfig;
	}

	public ConsumerConfig getConsumerConfig() {
		return consumerConfig;
	}

	/**
	 * Returns the live shared list, not a copy.
	 */
	public List<RegistryConfig> getRegistryConfigs() {
		return registryConfigs;
	}
}
