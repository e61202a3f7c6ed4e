/*
 * Starts a single-process lightweight deployment. The constructor fills in default system
 * properties, runs an embedded ZooKeeper on a pool thread, and points the configuration URL at
 * that ZooKeeper. start then runs the Jetty web server. main sets up the security manager and
 * permissions before either step. The constructor must run before start, because the server reads
 * the properties set here.
 */
package kd.bos;

import java.util.concurrent.locks.LockSupport;

import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.security.KDSecurityManager;
import kd.bos.security.PermissionManager;
import kd.bos.service.webserver.JettyServer;
import kd.bos.threads.ThreadPools;
import kd.bos.util.DisCardUtil;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

public class BosLightWeightDeployInit {
	public BosLightWeightDeployInit(){
		setPropertyIfEmpty("appSplit", "false");
		setPropertyIfEmpty("appName", "LightWeightDeploy");
		WebPortUtil.setWebPortIfEmpty("8080");
		// These properties are set unconditionally and replace any value passed in, unlike the
		// setPropertyIfEmpty defaults; configUrl and clusterName below behave the same way.
		System.setProperty("configAppName", "mservice,web");
		System.setProperty("webmserviceinone", "true");
		System.setProperty("lightweightdeploy", "true");
		setPropertyIfEmpty("MONITOR_HTTP_PORT", "9998");
		setPropertyIfEmpty("JMX_HTTP_PORT", "9091");	
		setPropertyIfEmpty("JETTY_WEBAPP_PATH", "C:/bos-evn-dev/mservice/webapp");
		setPropertyIfEmpty("JETTY_WEBRES_PATH", "C:/bos-evn-dev/static-file-service/webapp");
		setPropertyIfEmpty("ActionConfigFile", "C:/bos-evn-dev/mservice/conf/actionconfig.xml");
		// With no embed.zookeeper.port property, this becomes localhost:12192.
		System.setProperty("configUrl", "localhost:" + System.getProperty("embed.zookeeper.port", "12192"));
		System.setProperty("clusterName", "bos-embed");
		ThreadPools.executeOnce("embedzookeeperMain", () -> {			
			try {
				EmbedZookeeperService.main(null);
			} catch (Exception e) {
				// If the embedded service throws, the whole JVM exits with status 1.
				System.exit(1);
			}
		});
		// Pauses this thread for one second (1000*1000*1000 ns) after handing ZooKeeper to the
		// pool, before the configuration client class is probed.
		LockSupport.parkNanos(1000 * 1000 * 1000L);
		try {
			Class.forName("kd.bos.config.client.ConfigurationFactory");
		}catch(Exception e) {
			//cfg_client-x.x.jar is not in classpath
			DisCardUtil.discard();
		}
		
	}
	public void start(){
		String[] args = null;
		try {
			JettyServer.main(args);
		}catch(Exception e) {
			//the web server failed to start
			throw new IllegalStateException("Web server failed to start", e);
		}
	}
	/**
	 * Leaves a key alone when SystemProperties.getWithEnv already finds a value for it; only a
	 * null result writes the default.
	 */
	protected final void setPropertyIfEmpty(String key, String value){
		if(SystemProperties.getWithEnv(key) == null){
			System.setProperty(key, value);
		}
	}
	public static void main(String[] args) {
		// installed only under -Djava.system.class.loader=kd.bos.security.KDSecurityClassLoader
		KDSecurityManager.initialize();
		PermissionManager.load();
		new BosLightWeightDeployInit().start();
	}
}
