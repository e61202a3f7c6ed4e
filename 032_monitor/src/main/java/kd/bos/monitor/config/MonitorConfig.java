/*
 * Collects a description of the running node for the monitor, including cluster and app names,
 * instance id, IP, host name, ports and registration flags. The values come from the instance API,
 * system properties and the environment. getNodeInfo builds a NodeInfo on the first call and
 * stores it in a static field, and later calls return that same object. isGateway decides whether
 * the shown app name gets a "(gateway)" suffix.
 */
package kd.bos.monitor.config;

import kd.bos.armor.transport.config.TransportConfig;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

public class MonitorConfig {
	/**
	 * Read once when the class loads; any value other than "true", ignoring case, parses to false.
	 */
	private static final boolean isPreferIPv6 = Boolean.parseBoolean(SystemProperties.getWithEnv("java.net.preferIPv6Addresses"));
	private final static Log logger = LogFactory.getLog(MonitorConfig.class);
	private static NodeInfo nodeInfo;
	
	public static String getMonitorPort() {
		String port = SystemProperties.getProperty("MONITOR_HTTP_PORT", "9999");
		return port;
	}
	
	public static NodeInfo getNodeInfo() {
		if(nodeInfo == null) {
			NodeInfo info = new NodeInfo();
			info.setClusterName(Instance.getClusterName());
			String appName = Instance.getAppName();
			info.setAppName(appName);			
    		// For example, appName "x" on a gateway node shows as "x(gateway)"; otherwise
    		// showAppName is left unset.
    		if(isGateway()) {
    			if("web".equals(appName)) {
    				info.setShowAppName("web(gateway)");
    			} else {
    				info.setShowAppName(appName + "(gateway)");
    			}
    		}
			StringBuilder configAppName = new StringBuilder();
			String[] configAppNames = Instance.getConfigAppName();
			// Each name gets a trailing comma, so {"a","b"} gives "a,b,", and an empty array gives
			// "".
			for(int i=0; i < configAppNames.length; i++) {
				configAppName.append(configAppNames[i]).append(",");
			}
			info.setConfigAppName(configAppName.toString());
			info.setInstanceId(Instance.getInstanceId());
			info.setAppIds(Instance.getAppIds());
			String ip = NetAddressUtils.getLocalIpAddress();
			if(isPreferIPv6) {
				// Brackets are added only when missing, so "::1" becomes "[::1]" and an already
				// bracketed address is kept as is.
				if(!ip.startsWith("[")) {
					// 如果是ipv6的话地址两边加"[]"
					ip = "[" + ip + "]";
				}
			}
			String monitorPort = getMonitorPort();
			info.setIp(ip);
			info.setMonitorPort(monitorPort);
			info.setHostIp(System.getProperty("MONITOR_HTTP_HOST_IP"));
			info.setHostMonitorPort(System.getProperty("MONITOR_HTTP_HOST_PORT"));
			// A host name failure is logged and leaves hostName unset so the rest is still filled.
			try {
				info.setHostName(NetAddressUtils.getLocalHostName());
			} catch(Exception err) {
				logger.error("get local hostName exception", err);
			}
			String port = WebPortUtil.getWebPort(null);
			if(port != null) {
				info.setWebPort(port);
			}
			port = System.getProperty("SERVICE_PORT");
			// The dubbo and mq flags are read only when SERVICE_PORT is set.
			if(port != null) {
				info.setMservicePort(port);
				String registerx = System.getProperty("dubbo.registry.register");
				if(registerx != null) {
					info.setDubboRegister(Boolean.parseBoolean(registerx));
				}
				registerx = System.getProperty("mq.consumer.register");
				if(registerx != null) {
					info.setMqConsumerRegister(Boolean.parseBoolean(registerx));
				}
			}
			int runtimePort = TransportConfig.getRuntimePort();
			if(runtimePort > 0) {
				info.setArmorPort(runtimePort);
			}
			info.setWebNode(WebPortUtil.isWebNode());
			nodeInfo = info;			
		}
		return nodeInfo;
	}

	
	/**
	 * The first matching check wins: appName "web" gives true; "true" for webmserviceinone or
	 * isMserviceNode gives false; then configAppName containing "mservice" gives false, else one
	 * containing "web" gives true. So "web,mservice" gives false, and no match gives false.
	 */
	private static boolean isGateway() {
		String TRUE = "true";
		String WEBSTR = "web";
		boolean isWebNode = false;
		String appName = SystemProperties.getWithEnv("appName");
		String configAppName = SystemProperties.getWithEnv("configAppName");
		String webmserviceinone = SystemProperties.getWithEnv("webmserviceinone");
		String isMserviceNode = SystemProperties.getWithEnv("isMserviceNode");
		if(WEBSTR.equals(appName)) {//如果注册名是web就是
			isWebNode = true;
		} else if(TRUE.equals(webmserviceinone)) {
			isWebNode = false;
		} else if(TRUE.equals(isMserviceNode)) {
			isWebNode = false;
		} else if(configAppName != null && configAppName.indexOf("mservice") >= 0){
			isWebNode = false;
		} else if(configAppName != null && configAppName.indexOf(WEBSTR) >= 0){
			isWebNode = true;
		}
		return isWebNode;
	}
}
