/*
 * Registers this instance's app ids in ZooKeeper and keeps the app-split routing table in step
 * with every registration under the cluster's clusterappids node. start builds the registration
 * string, loads all current entries, and feeds them to AppSplitServiceManager and the
 * registedAppIds system property. A change listener repeats that update. A single scheduled thread
 * re-creates this instance's ephemeral node when it is missing.
 */
package kd.bos.mservice.appsplit.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.mservice.appsplit.AppSplitServiceManager;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/**
 * 定时向zookeeper更新节点信息
 *
 */
public class ClusterAppidsService implements Service {

	private boolean started = false;

	@Override
	public String getName() {
		return "ClusterAppidsService";
	}
	
	private Map<String, String> appidConfigures;
	
	private static ScheduledExecutorService es = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		private AtomicInteger atomicInteger = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "ClusterAppidsService-" + atomicInteger.incrementAndGet());
		}
	});

	@Override
	public void start() {
		String configUrl = SystemProperties.getWithEnv("configUrl");
		String appidPath = ZKFactory.getZkRootPath(configUrl) + Instance.getClusterName()
				+ "/runtime/clusterappids";
		// The child node name has the "instanceId(appName)" form that
		// AppSplitServiceManager.getAppName parses.
		String nodePath = appidPath + "/" + Instance.getInstanceId() + "(" + Instance.getAppName() + ")";
		String[] appids = Instance.getAppIds();
		Set<String> clouds = Instance.getDeployedClouds();
		StringBuilder appidsStr = new StringBuilder();

		// 已部署的云以 cloud-- 前缀登记，不属于任何云的应用单独登记
		clouds.forEach(cloud -> {
			// Example: cloud c1 plus app ids a, deployed in c1, and b, deployed in no cloud, give
			// "cloud--c1,b" once the trailing comma is removed.
			appidsStr.append("cloud--").append(cloud).append(",");
		});
	
		if (appids != null) {
			for (String appid : appids) {
				if(Instance.getDeployedCloudByApp(appid) == null){
					appidsStr.append(appid).append(",");
				}
			}
		}
		if (appidsStr.toString().endsWith(",")) {
			appidsStr.deleteCharAt(appidsStr.lastIndexOf(","));
		}
		
		// 获取appid字符串，解析成List，并写入静态变量
		ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(configUrl, appidPath);
		// Holds the entries of all registered instances; the listener below writes each changed
		// entry into this same map.
		appidConfigures = zkconfig.toMap();
		updateSystemProperties();
		AppSplitServiceManager.setAppSplitService(appidConfigures);
		// Each change rebuilds the routing table and the property from the whole map, not just
		// from the changed key.
		zkconfig.addConfigurationChangeListener((k, v) -> {
			appidConfigures.put((String) k, (String) v);
			updateSystemProperties();
			AppSplitServiceManager.setAppSplitService(appidConfigures);
		});
	
		// Runs at once and then 30 seconds after each run ends, so a node dropped with an expired
		// session is registered again.
		es.scheduleWithFixedDelay(new Runner(appidPath, nodePath, configUrl, appidsStr.toString()), 0, 30,
				TimeUnit.SECONDS);
		ServiceInfoManger.initServiceInfos();
		started = true;
	}

	private void updateSystemProperties() {
		Set<String> s = new HashSet<>();
		appidConfigures.forEach((k,v) -> {
			if (v != null) {
				String[] appids = v.split(",");
				for(String appid : appids) {
					if(appid.length()>0) {
						s.add(appid);
					}
				}
			}
		});
		// Collects every distinct non-empty id, "cloud--" entries included; when there are none
		// the property is cleared, not set to an empty string.
		if(s.isEmpty()){
			System.clearProperty("registedAppIds");
		}else{
			System.setProperty("registedAppIds", s.stream().collect(Collectors.joining(",")));
		}
	}

	@Override
	public void stop() {

	}

	@Override
	public boolean isStarted() {
		return started;
	}

}
