/*
 * Describes the current node for the monitor and reads the peer nodes registered in ZooKeeper.
 * getNodeInfo builds one EyeNodeInfo from Instance data, system properties and network lookups on
 * its first call and caches it in a static field, so later property changes are not seen.
 * isGateway sets the gateway flag and the display name. getSortedNodeList reads every child of the
 * cluster's runtime/monitor/nodes path under the configUrl root, parses each child as JSON, and
 * orders the nodes by app name, then by start time.
 */
package kd.bos.eye.config;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class EyeConfig {

	/**
	 * Null until the first getNodeInfo call, then reused for the life of the class.
	 */
	private static EyeNodeInfo nodeInfo;
	private static Charset charset = Charset.forName("UTF-8");
	
	public static String getEyePort() {
		return SystemProperties.get("EYE_HTTP_PORT");
	}
	
	public static EyeNodeInfo getNodeInfo() {
		
		if(nodeInfo == null) {
			EyeNodeInfo info = new EyeNodeInfo();

			info.setClusterName(Instance.getClusterName());

			String appName = Instance.getAppName();
			info.setAppName(appName);
			// Non-gateway nodes leave showAppName unset here.
			if(isGateway()) {
				info.setGateWay(true);
				if("web".equals(appName)) {
					info.setShowAppName("web(gateway)");
				}else {
					info.setShowAppName(appName + "(gateway)");
				}
			}
			
			StringBuilder configAppName = new StringBuilder();
			String[] configAppNames = Instance.getConfigAppName();
			// Each configured name is followed by a comma, so names a and b give "a,b," and an
			// empty array gives an empty string.
			for (int i = 0; i < configAppNames.length; i++) {
				configAppName.append(configAppNames[i]).append(',');
			}
			info.setConfigAppName(configAppName.toString());

			info.setInstanceId(Instance.getInstanceId());
			info.setAppIds(Instance.getAppIds());

			// 设置IP端口
			String ip = NetAddressUtils.getLocalIpAddress();
			String monitorPort = getEyePort();
			info.setIp(ip);
			info.setMonitorPort(monitorPort);
			
			info.setHostIp(System.getProperty(EyeConfigKeys.KEY_HTTPSERVER_HOST_IP));
			info.setHostMonitorPort(System.getProperty(EyeConfigKeys.KEY_HTTPSERVER_HOST_PORT));
			// A failed host name lookup falls back to localhost instead of stopping the build.
			try {
				info.setHostName(NetAddressUtils.getLocalHostName());
			}catch(Exception e) {
				info.setHostName("localhost");
			}
			String port = WebPortUtil.getWebPort(null);
			if(port != null) {
				info.setWebPort(port);
			}
			// The Dubbo and MQ registration flags are recorded only on nodes that have
			// SERVICE_PORT set; otherwise they keep EyeNodeInfo's defaults.
			port = System.getProperty("SERVICE_PORT");
			if(port != null) {
				info.setMservicePort(port);
				String s = System.getProperty("dubbo.registry.register");
				if(s != null) {
					info.setDubboRegister(Boolean.parseBoolean(s));
				}
				s = System.getProperty("mq.consumer.register");
				if(s != null) {
					info.setMqConsumerRegister(Boolean.parseBoolean(s));
				}
			}
			
			// Stored only after every field has been filled in.
			nodeInfo = info;
		}
		
		return nodeInfo;
	}
	
	/**
	 * Rules are checked in order and the first match wins: appName "web" means gateway;
	 * webmserviceinone or isMserviceNode set to true means not; a configAppName containing
	 * "mservice" means not; otherwise a configAppName containing "web" means gateway. For example,
	 * configAppName "mservice,web" is not a gateway, because the mservice test comes first.
	 */
	private static boolean isGateway() {
		
		String TRUE = "true";
		String WEBSTR = "web";
		
		String appName = SystemProperties.getWithEnv("appName");
		String configAppName = SystemProperties.getWithEnv("configAppName");
		String webmserviceinone = SystemProperties.getWithEnv("webmserviceinone");
		String isMserviceNode = SystemProperties.getWithEnv("isMserviceNode");
		
		boolean isWebNode = false;
		if(WEBSTR.equals(appName)) {
			isWebNode = true;
		}else if(TRUE.equals(webmserviceinone)) {
			isWebNode = false;
		}else if(TRUE.equals(isMserviceNode)) {
			isWebNode = false;
		}else if(configAppName != null && configAppName.indexOf("mservice") >= 0) {
			isWebNode = false;
		}else if(configAppName != null && configAppName.indexOf(WEBSTR) >= 0) {
			isWebNode = true;
		}else {
			isWebNode = false;
		}
		
		return isWebNode;
	}

	public static List<EyeNodeInfo> getSortedNodeList(){
		List<EyeNodeInfo> list = new ArrayList<>(16);
		try {
			String hosts = System.getProperty("configUrl");
			CuratorFramework client = ZKFactory.getZKClient(hosts);
			String path = getRootPath();
			// Any ZooKeeper or parse failure is wrapped in a RuntimeException, so callers get
			// either the full list or an exception.
			List<String> child = client.getChildren().forPath(path);
			for(String hk : child) {
				String json = new String(client.getData().forPath(path + "/" + hk),charset);
				EyeNodeInfo nodeInfo = JSONUtils.cast(json,EyeNodeInfo.class,true);
				// appName is replaced with the display name, so the sort below groups nodes by
				// their shown name.
				nodeInfo.setAppName(nodeInfo.getShowAppName());
				list.add(nodeInfo);
			}
			Comparator<EyeNodeInfo> byAppName = Comparator.comparing(EyeNodeInfo::getAppName);
			Comparator<EyeNodeInfo> byStartTime = Comparator.comparing(EyeNodeInfo::getStartTimestamp);
			// Nodes with equal app names are ordered by start timestamp.
			list.sort(byAppName.thenComparing(byStartTime));
			return list;
		}catch (Exception er){
			throw new RuntimeException("Get monitor node error",er);
		}
	}
	private static String getRootPath(){
		String hosts = System.getProperty("configUrl");
		// The ZKFactory root is joined straight to the cluster name, with no separator added here.
		return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
	}
}
