/*
 * Turns parsed service configuration into Dubbo providers and consumers and keeps them in static
 * maps for lookup. registerConfig parses text into configs and fills in shared application,
 * registry and protocol settings. It then hands each service bean to initServiceConfig, which
 * exports it per app or cloud and records local instances, and each reference to
 * initReferenceConfig, which indexes it by interface, protocol and id. The getReferenceConfig
 * variants build per-app or per-host copies on demand and replace any copy whose proxy cannot be
 * obtained. start launches a timer that re-exports every provider when this node's ZooKeeper
 * marker disappears.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.utils.ConcurrentHashSet;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.common.codec.TypeDefines;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;
import kd.bos.mservice.rpc.dubbo.registry.strategy.zk.ZookeeperRegistryStrategy;
import kd.bos.mservice.rpc.dubbo.configparser.ConfigParser;
import kd.bos.util.AppUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.data.Stat;

/**
 * 将Dubbo Bean 管理纳入到KDFrame
 */
public class DubboBeanManager {
	
	public static final String OLD_CONFIGURATION_PATH_KEY = "mservice.config.path";

	/**
	 * 日志
	 */
	private static final Log log = LogFactory.getLog(DubboBeanManager.class);

	/**
	 * 表示集群的唯一标识
	 */
	private static final String CLUSTERINSTANCEID = "clusterInstanceId";
	/**
	 * dubbo 服务provider端和consumer端线程池大小，默认200
	 */
	private static final String DUBBO_PROTOCOL_THREADS = "dubbo.protocol.threads";
	/**
	 * dubbo服务的注册地址，也优先来自于system key dubbo.registry.address
	 */
	private static final String DUBBO_REGISTRY_ADDRESS = "dubbo.registry.address";
	private static final String HEALTH_ACTIVE = "healthactive";

	/**
	 * 远端接口配置Map
	 * 按配置ID索引
	 */
	private static ConcurrentHashMap<String, ReferenceConfig> id2referenceConfigMap = new ConcurrentHashMap<>();
	/**
	 * 远端接口配置Map
	 * interfaze:appId:appGroup
	 */
	private static ConcurrentHashMap<String, ReferenceConfig> referenceConfigMap = new ConcurrentHashMap<>();
	/**
	 * 本地接口Map
	 * interfaze,appId,appGroup
	 */
	private static ConcurrentHashMap<String, Object> localServiceInstanceMap = new ConcurrentHashMap<>();
	/**
	 * 注册的服务接口Set
	 */
	private static Set<ServiceConfig> serviceSet = new ConcurrentHashSet();
	
	/**
	 * 本应用在zookeeper存活节点下的标识路径.
	 */
	private static String identifyPath = "/" + System.getProperty("appName") + "_" + UUID.randomUUID().toString();
	/**
	 * dubbo节点路径.
	 */
	private static String dubboIdentifyPath;

	/**
	 * Curator client built and started once in the static initializer; the re-export monitor
	 * checks the living-node marker through it.
	 */
	private static CuratorFramework client;
	/**
	 * 尝试重新暴露的次数
	 */
	private static AtomicInteger reExportCount = new AtomicInteger(0);
	/**
	 * Set by start and cleared by endStart; only isStarting reads it.
	 */
	private static boolean isStarted;

	static{
		// getZkUrl throws an Error when no address is configured, so a missing address makes
		// initialization of this class fail.
		String url = getZkUrl();
		CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
				.connectString(ZKFactory.getZkAddress(url))
				.retryPolicy(new RetryNTimes(3, 1000))
				/**
				 * 连接超时5s
				 */
				.connectionTimeoutMs(5000)
				/**
				 * 会话超时60s
				 */
				.sessionTimeoutMs(60000);
		client=builder.build();
		client.start();
		/**
		 * 最大线程数
		 */
		MetricSystem.registerGauge("kd.metrics.dubbo.maxThreads",()->{return Integer.getInteger(DUBBO_PROTOCOL_THREADS, 200);});
		/**
		 * zk连接数
		 */
		MetricSystem.registerGauge("kd.metrics.zookeeper.connections",()->{return ZKFactory.poolMap.size();});

		isStarted=false;
	}

	public static CuratorFramework getDubboClient() {
		return client;
	}

	/**
	 * 初始化KDFrame内dubbo Bean，distinct是否是远程接口
	 * @param config
	 */
	public static void initConfig(AbstractConfig config) {
		if (config instanceof KDServiceBean) {
			initServiceConfig((KDServiceBean) config);
		} else if(config instanceof ReferenceConfig){
			initReferenceConfig((ReferenceConfig) config);
		}
	}
	/**
	 * 初始化reference配置
	 * @param config
	 */
	public static void initReferenceConfig(ReferenceConfig config) {
		// Every reference is indexed under interface name plus protocol, e.g. com.x.Foo with dubbo
		// gives key com.x.Foodubbo. A later registration under the same key replaces the earlier
		// one.
		String protocol = config.getProtocol();
		//对接口加上协议
		referenceConfigMap.put(config.getInterface() + protocol, config);
		// getProtocal(null) is dubbo, so only dubbo references are also reachable by the bare
		// interface name, which the per-app and endpoint lookups use as their template.
		if (getProtocal(null).equals(protocol)) {
			referenceConfigMap.put(config.getInterface(), config);
		}

		String id = config.getId();
		// Configs without an id are reachable only through the interface keys.
		if (id != null) {
			id2referenceConfigMap.put(id, config);
		}
	}
	/**
	 * 根据ID从Map中提取
	 * @param id
	 * @return
	 */
	public static ReferenceConfig getReferenceConfigById(String id) {

		return id2referenceConfigMap.get(id);
	}

	/**
	 * 根据接口名获取reference
	 * @param interfaze 获取的reference
	 * @return
	 */
	public static ReferenceConfig getReferenceConfig(String interfaze) {
		// config.get() supplies the proxy; an exception or Error there is logged and treated like
		// a null proxy.
		ReferenceConfig config = referenceConfigMap.get(interfaze);
		if (config == null) return null;
		Object bean=null;
		try{
			bean = config.get();
		}
		catch (Exception | Error t){
			log.warn("get referProxy error",t);
		}
		// A config with no proxy is replaced by a fresh copy that keeps the same protocol. The
		// copy is indexed under the same keys before the old config is destroyed, so later lookups
		// find the copy.
		if (bean == null) {
			ReferenceConfig old = config;
			config = copyReferenceConfig(config);
			config.setProtocol(old.getProtocol());
			initReferenceConfig(config);
			old.destroy();
		}
		return config;
	}

	/**
	 * 根据接口和appId获取对应的reference
	 * @param interfaze reference接口
	 * @param appId
	 * @return
	 */
	public static ReferenceConfig getReferenceConfig(String interfaze, String appId) {
		// The key combines interface, app id and the app's gray group, e.g. Foo, app1 and group g
		// give Foo:app1:g.
		String appGroup = GrayStrategy.getAppGroup(appId);
		String key = interfaze + ":" + appId + ":" + appGroup;
		ReferenceConfig config = referenceConfigMap.get(key);
		if (config != null) {
			Object bean=null;
			try {
				bean = config.get();
			}
			catch (Exception | Error t){
				log.warn("get referProxy error",t);
			}
			if (bean != null) return config;
			// remove(key, config) succeeds only while the entry is still this exact config, so
			// when two threads find it broken only one of them destroys it.
			if (referenceConfigMap.remove(key, config)) config.destroy();
		}
		// A new per-app copy is derived from the bare-interface template with group
		// clusterInstanceId + appId. putIfAbsent keeps whichever copy was stored first, so racing
		// callers share one config.
		config = referenceConfigMap.get(interfaze);
		if (config == null) return null;
		ReferenceConfig copy = copyReferenceConfig(config);

		String group = createGroupByAppId(appId);
		copy.setGroup(group);
		copy.setAppgroup(appGroup);
		ReferenceConfig old = referenceConfigMap.putIfAbsent(key, copy);
		return old != null ? old : copy;
	}

	/**
	 * 根据接口和appId获取对应的reference
	 * @param interfaze reference接口
	 * @param appId
	 * @return
	 */
	public static ReferenceConfig getReferenceConfigWithPrototol(String interfaze, String appId, String prototol) {
		// The protocol is normalized: http stays http, while rpc, null or anything else becomes
		// dubbo. It is appended to the key, e.g. Foo:app1:ghttp.
		prototol = getProtocal(prototol);
		String appGroup = GrayStrategy.getAppGroup(appId);
		String key = interfaze + ":" + appId + ":" + appGroup + prototol;
		ReferenceConfig config = referenceConfigMap.get(key);
		if (config != null) {
			Object bean = null;
			try {
				bean = config.get();
			}
			catch (Exception | Error t){
				log.warn("get referProxy error",t);
			}

			if (bean != null) return config;
			if (referenceConfigMap.remove(key, config)) config.destroy();
		}
		config = referenceConfigMap.get(interfaze + prototol);
		if (config == null) return null;
		ReferenceConfig copy = copyReferenceConfig(config);

		copy.setProtocol(prototol);
		String group = createGroupByAppId(appId);
		copy.setGroup(group);
		copy.setAppgroup(appGroup);
		ReferenceConfig old = referenceConfigMap.putIfAbsent(key, copy);
		return old != null ? old : copy;
	}
	/**
	 * 获取reference endpoint
	 * @param interfaze
	 * @param host
	 * @return
	 */
	public static ReferenceConfig getReferenceConfigEndpoint(String interfaze, String host) {

		// The bare-interface template is required. The per-host entry is keyed as the interface, a
		// colon and the host string.
		ReferenceConfig originConfig = referenceConfigMap.get(interfaze);
		if (originConfig == null) return null;
		String key = interfaze + ":" + host;
		ReferenceConfig oldHostConfig = referenceConfigMap.get(key);

		if (oldHostConfig != null) {
			Object bean = null;
			try {
				bean = oldHostConfig.get();
			}
			catch (Exception | Error t){
				log.warn("get endpoint host [{}] referProxy error",host,t);
			}
			if (bean != null) return oldHostConfig;
			// The broken host config is removed and destroyed before computeIfAbsent builds a
			// replacement.
			referenceConfigMap.remove(key).destroy();
		}

		return referenceConfigMap.computeIfAbsent(key, (k) -> {
			ReferenceConfig copy = new KDReferenceConfig();
			copy.setApplication(originConfig.getApplication());
			copy.setConsumer(originConfig.getConsumer());
			copy.setRegistry(originConfig.getRegistry());
			copy.setInterface(originConfig.getInterface());
			copy.setTimeout(originConfig.getTimeout());
			copy.setGroup(createGroupByAppId("app-endpoint"));

			copy.setUrl("dubbo://" + host);
			copy.setScope("remote");

			return copy;
		});

	}

	/**
	 * Copies application, consumer, registries, interface, timeout, url and scope; protocol, group
	 * and id are not carried over, so callers set protocol and group themselves. Retries and
	 * methods are set only when non-null.
	 */
	private static ReferenceConfig copyReferenceConfig(ReferenceConfig config) {
		ReferenceConfig copy = new KDReferenceConfig();
		copy.setApplication(config.getApplication());
		copy.setConsumer(config.getConsumer());
		copy.setRegistries(config.getRegistries());
		copy.setInterface(config.getInterface());
		copy.setTimeout(config.getTimeout());
		copy.setUrl(config.getUrl());
		copy.setScope(config.getScope());

		Integer retries = config.getRetries();
		if (retries != null) copy.setRetries(retries);
		List<MethodConfig> methodConfigList = config.getMethods();
		if (methodConfigList != null) copy.setMethods(methodConfigList);
		return copy;
	}

	/**
	 * 获取本地服务实例：按照class name
	 * @param clazz 获取的服务名称
	 * @param <T>
	 * @return
	 */
	public static <T> T getLocalServiceInstance(Class<T> clazz) {

		// Reads the entry stored under the bare interface name; the cast to T is unchecked.
		return (T) localServiceInstanceMap.get(clazz.getName());
	}

	/**
	 * 获取本地接口服务（按照接口+appId）
	 * @param clazz
	 * @param appId 接口服务所在应用ID
	 * @param <T>
	 * @return
	 */
	public static <T> T getLocalServiceInstance(Class<T> clazz, String appId) {
		return getLocalServiceInstance(clazz.getName(), appId);
	}

	/**
	 * 获取本地接口服务（按照接口名称interfaza）
	 * @param interfaze 获取的服务接口名称
	 * @param <T>
	 * @return
	 */
	public static <T> T getLocalServiceInstance(String interfaze) {
		return (T) localServiceInstanceMap.get(interfaze);
	}

	/**
	 * 获取本地接口服务（按照接口名称interfaza、appId)
	 * @param interfaze
	 * @param appId 接口服务所在的应用ID
	 * @param <T>
	 * @return
	 */
	public static <T> T getLocalServiceInstance(String interfaze, String appId) {
		// The lookup computes the group with GrayStrategy.getAppGroup while storing uses
		// AppGroup.getRegistyAppGroup, so a hit needs both to return the same group. Keys use '-'
		// separators, e.g. Foo-app1-g.
		String appgroup = GrayStrategy.getAppGroup(appId);
		return (T) localServiceInstanceMap.get(interfaze + "-" + appId + "-" + appgroup);
	}

	private static void putLocalServiceInstance(String interfaze, String appId, Object bean) {
		String appgroup = AppGroup.getRegistyAppGroup(appId);
		localServiceInstanceMap.put(interfaze + "-" + appId + "-" + appgroup, bean);
	}

	private static void putLocalServiceInstance(String interfaze, Object bean) {
		localServiceInstanceMap.put(interfaze, bean);
	}

	/**
	 * 取消所有注册的接口服务
	 */
	public static void unExport() {

		// Services kept local were never added to serviceSet and are unaffected;
		// localServiceInstanceMap keeps all its entries.
		log.info(" unexport all service.");
		serviceSet.forEach(service -> {
			service.unexport();
		});
		serviceSet.clear();
	}

	/**
	 * 重新暴露所有的接口服务
	 */
	public static void reExport() {
		// The snapshot is taken before clearing so each provider can be rebuilt with its old group
		// and appgroup once the marker path is prepared again.
		log.warn(" lost provider,dubbo reexport "+reExportCount.addAndGet(1));
		List<ServiceConfig> lost = new ArrayList<>(serviceSet);
		serviceSet.forEach(service ->{
			service.unexport();
		});
		serviceSet.clear();
		// Recomputes dubboIdentifyPath and, under zookeeper discovery, asks
		// ZookeeperRegistryStrategy to create the marker path that the monitor checks.
		_start();
		// an unexported config can't export again: each service is exported anew from a copy
		// (ReExportListener keeps the copy's exporter when Dubbo drops the old one, 10 s later)
		for (ServiceConfig service : lost) {
			// The cast holds because every entry added to serviceSet in this class is a
			// KDServiceBean.
			KDServiceBean old = (KDServiceBean) service;
			KDServiceBean copy = new KDServiceBean();
			copy.setApplication(old.getApplication());
			copy.setProvider(old.getProvider());
			copy.setRegistries(old.getRegistries());
			copy.setProtocol(old.getProtocol());
			copy.setInterface(old.getInterface());
			copy.setRef(old.getRef());
			copy.setTimeout(old.getTimeout());
			copy.setRetries(old.getRetries());
			copy.setGroup(old.getGroup());
			copy.setAppgroup(old.getAppgroup());
			copy.export();
			serviceSet.add(copy);
		}
	}

	/**
	 * 初始化Dubbo Service配置
	 * @param config
	 */
	public static void initServiceConfig(KDServiceBean config) {
		String value = System.getProperty("dubbo.protocol.port");
		if (value != null)
			System.setProperty("SERVICE_PORT", value);

		String[] appIds = config.getAppIds();
		boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(appIds);
		boolean local = "local".equals(config.getScope());
		// Per-app registration happens when instances are split by app and the bean lists app ids,
		// or when AppUtils reports these ids as deployed alone. Otherwise the bean is exported
		// once as given.
		if ((Instance.isAppSplit() && appIds != null) || isCurrentDeployAlone) {
			HashSet<String> set = new HashSet<>();
			for (String appId : appIds) {
				// Apps that belong to a deployed cloud are skipped here; instead each deployed
				// cloud is registered below under the id cloud-- plus its name.
				if (Instance.getDeployedCloudByApp(appId) == null) {
					//如果当前的app属于部署单元，则做真实注册

					createAndInitService(appId, config, set, local);
				}
			}
			//所有部署的云注册成服务。
			Set<String> clouds = Instance.getDeployedClouds();
			clouds.forEach(cl -> {
				String cloudtag = "cloud--" + cl;
				createAndInitService(cloudtag, config, set, local);
			});
			// Inner app ids only get a local instance entry and are not exported.
			String[] innerAppIds = Instance.getInnerAppIds();
			if (innerAppIds != null) {
				for (String appId : innerAppIds) {
					set.add(appId);
				}
			}
			// Each collected id, exported or not, maps interface-appId-appgroup to the same ref
			// object.
			for (String appId : set) {
				putLocalServiceInstance(config.getInterface(), appId, config.getRef());
			}
		} else {
			// Local scope skips the export, so the ref is reachable only through
			// getLocalServiceInstance.
			if (!local) {
				config.export();
				serviceSet.add(config);
			}
			putLocalServiceInstance(config.getInterface(), config.getRef());
		}
		registryExtra(config);
	}

	private static void registryExtra(KDServiceBean config) {
		ExtraRegistryService.registry(config,createGroupByAppId(""));
	}

	/**
	 * Exports a per-app copy rather than the bean itself, so one ref can be exported under several
	 * groups. The id is added to set even when local scope skips the export.
	 */
	private static void createAndInitService(String appId, KDServiceBean config, HashSet<String> set, boolean local) {
		KDServiceBean service = new KDServiceBean();

		service.setApplication(config.getApplication());
		service.setProvider(config.getProvider());
		service.setRegistries(config.getRegistries());
		service.setProtocol(config.getProtocol());
		service.setInterface(config.getInterface());
		service.setRef(config.getRef());
		service.setTimeout(config.getTimeout());

		if (config.getRetries() != null) {
			service.setRetries(config.getRetries());
		}

		String group = createGroupByAppId(appId);
		service.setGroup(group);
		service.setAppgroup(AppGroup.getRegistyAppGroup(appId));
		if (!local) {
			service.export();
			serviceSet.add(service);
		}
		set.add(appId);
	}

	/**
	 * A missing clusterInstanceId property counts as empty, so the group is then the app id alone;
	 * with c1 and app fi the group is c1fi.
	 */
	private static String createGroupByAppId(String appId) {
		return System.getProperty(CLUSTERINSTANCEID, "") + appId;
	}


	/**
	 * Marks the manager as starting until endStart clears the flag, prepares the marker path
	 * through _start, then begins the ZooKeeper monitor.
	 */
	public static void start(long start) {
		isStarted=true;
		_start();
		//同时启动 dubbo监听线程，判断zk上是否已经移除了dubbo的配置
		_startDubboMonitor();
	}

	private static void initDubboIdentifyPath(Configuration global){
		String address = getZkUrl();
		String dubboRPath = ZKFactory.getZkRootPath(address);
		String split =System.getProperty("dubbo.registry.clusterSplit");
		String root;
		// && binds tighter than ||, so the flat dubbo root is used when clusterSplit is set to
		// anything but true, or when there is no cluster name. With the property unset and cluster
		// c, root R gives R + kdubbo/c/livingNodes.
		if(split!=null && !"true".equals(split) || Instance.getClusterName()==null){
			root = dubboRPath + "dubbo";
		}else{
			root = dubboRPath + "kdubbo/" + Instance.getClusterName();
		}
		dubboIdentifyPath = root + "/livingNodes";
	}


	private static void _startDubboMonitor() {
		//本地情况不用监听zookeeper结点
		if(!"zookeeper".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)){
			return;
		}
		try{
			Timer timer = new Timer("DubboRegisterMonitor");
			// The first check runs after 10 s and then every 3 s, on a non-daemon timer thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// The flag is read on every tick, so re-export can be switched on at
						// runtime; dubboIdentifyPath stays null until _start has run.
						if ("true".equals(System.getProperty("dubbo.provider.reexport.enable")) && dubboIdentifyPath != null) {
							Stat exists = client.checkExists().forPath(dubboIdentifyPath + identifyPath);
							// A missing marker node triggers unexport and export of all providers;
							// each later tick re-exports again for as long as the node is still
							// absent.
							if (exists == null) {
								log.info(dubboIdentifyPath + identifyPath + " dubbo registry zookeeper has lost EPHEMERAL Node,will re export providers");
								reExport();
							}
						}
					} catch (Exception e) {
						// Exceptions are caught here because one escaping run() would cancel the
						// Timer and end all future checks.
						log.error("dubbo.registry.address:" + System.getProperty("dubbo.registry.address"), e);
					}
				}
			}, 10 * 1000,3*1000);
		} catch(Exception e){
			log.warn(e);
		}
	}

	public static void _start(){
		Configuration global = ConfigurationFactory.getGlobalConfiguration();
		initDubboIdentifyPath(global);
		if ("zookeeper".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)) {
			ZookeeperRegistryStrategy.createIdentifyPath(dubboIdentifyPath, identifyPath);
		}
	}
	/**
	 * 根据配置信息，生成dubbo配置
	 * @param key 区分服务接口
	 * @param text 服务接口对应的配置
	 */
	public static void registerConfig(String key, String text) {
		// The transport type text maps through getProtocal to http or dubbo, and that protocol
		// selects the shared DubboRegistryConfigs.
		String registryType = TypeDefines.TransProtocolTypes.getTransProtocolType(text);
		AbstractConfig[] configs = ConfigParser.getInstance().parse(key, text);
		if (configs != null) {
			for (AbstractConfig config : configs) {
				String protocal = getProtocal(registryType);
				DubboRegistryConfigs regConfigs = DubboRegistryConfigs.getDubboRegistryConfigs(protocal);
				if (config instanceof KDServiceBean) {
					KDServiceBean serviceConfig = (KDServiceBean) config;
					serviceConfig.setApplication(regConfigs.getApplicationConfig());
					serviceConfig.setProvider(regConfigs.getProviderConfig());
					serviceConfig.setRegistries(regConfigs.getRegistryConfigs());
					serviceConfig.setProtocol(regConfigs.getProtocolConfig());
					initServiceConfig((KDServiceBean) config);
				} else if (config instanceof ReferenceConfig) {
					ReferenceConfig referenceConfig = (ReferenceConfig) config;
					referenceConfig.setApplication(regConfigs.getApplicationConfig());
					referenceConfig.setConsumer(regConfigs.getConsumerConfig());
					referenceConfig.setRegistries(regConfigs.getRegistryConfigs());
					referenceConfig.setProtocol(protocal);
					//如果支持本地调用，设置为本地，否则设置为remote
					if (!DubboServiceLookup.getCanlooluplocal()) ((ReferenceConfig)config).setScope("remote");
					initReferenceConfig((ReferenceConfig) config);
				}
			}
		}
	}

	private static String getProtocal(String registryType) {
		if("rpc".equals(registryType))
		{
			return"dubbo";
		}
		else if("http".equals(registryType)) 
		{
			return"http";
		}
		return "dubbo";
	}

	/**
	 * Under zookeeper discovery dubbo.registry.address wins and configUrl is the fallback;
	 * otherwise only configUrl is used. A blank or missing value raises an Error.
	 */
	private static String getZkUrl() {
		String address;
		if("zookeeper".equals(MserviceAssemblyConfig.MSERVICE_DISCOVERY_TYPE)){
			address=System.getProperty(DUBBO_REGISTRY_ADDRESS);
			if (address == null) {
				address=System.getProperty("configUrl");
			}
		} else{
			address=  System.getProperty("configUrl");
		}
		if (address == null || address.trim().length() == 0)
			throw new Error(String.format("Dubbo starting failed, %s is not configured.", DUBBO_REGISTRY_ADDRESS));
		return address;
	}

	public static void endStart() {
		isStarted=false;
	}

	public static boolean isStarting() {
		return isStarted;
	}
}
