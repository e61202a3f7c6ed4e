/*
 * Sets the isWebNode system property, then starts the framework lifecycle when the servlet context
 * comes up and stops it when the context is destroyed. Before starting, it registers a JVM
 * shutdown hook. The hook acts only when gov.grace.stop.enable is true and the monitor did not
 * trigger the stop. It then waits for in-flight requests, counted by KDCommonFilter, to drain
 * before stopping the lifecycle.
 */
package kd.bos.service.web;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import kd.bos.framework.lifecycle.LifecycleManager;
import kd.bos.ha.manager.ServerManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.SystemProperties;

public class ServiceInitListener implements ServletContextListener {

	private static final Log log = LogFactory.getLog(ServiceInitListener.class);

	private static final String TRUE = "true";

	private static final String FALSE = "false";

	public static final String isWebNode = "isWebNode";

	private static final String GOV_GRACE_STOP_ENABLE = "gov.grace.stop.enable";

	public void contextDestroyed(ServletContextEvent e) {
		LifecycleManager.stop();
	}

	public void contextInitialized(ServletContextEvent event) {
		addShutdownHook();
		String appName = SystemProperties.getWithEnv("appName");
		String configAppName = SystemProperties.getWithEnv("configAppName");
		String webmserviceinone = SystemProperties.getWithEnv("webmserviceinone");
		String isMserviceNode = SystemProperties.getWithEnv("isMserviceNode");
		// The first matching rule wins. An appName of web, or webmserviceinone true, gives true.
		// An isMserviceNode of true gives false. Otherwise only a configAppName containing
		// mservice, such as abc-mservice, gives false.
		if ("web".equals(appName)) {
			System.setProperty(isWebNode, TRUE);
		} else if (TRUE.equals(webmserviceinone)) {
			System.setProperty(isWebNode, TRUE);
		} else if (TRUE.equals(isMserviceNode)) {
			System.setProperty(isWebNode, FALSE);
		} else {
			if (configAppName == null || configAppName.indexOf("mservice") < 0) {
				System.setProperty(isWebNode, TRUE);
			} else {
				System.setProperty(isWebNode, FALSE);
			}
		}
		LifecycleManager.start();
	}

	private void addShutdownHook() {

		log.info("服务{}开始启动", Instance.getInstanceId());

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Without the grace flag, or when the monitor initiated the stop, the hook only logs
			// termination.
			if (Boolean.getBoolean(GOV_GRACE_STOP_ENABLE) && !ServerManager.getManager().isStopByMonitor()) {
				long startTime = System.currentTimeMillis();
				log.info("服务{}接收终止信号，开始优雅停止服务...", Instance.getInstanceId());

				// 等待活动请求处理完毕，超时（秒）后不再等待
				int waitTime = Integer.getInteger("gov.grace.stop.wait.time", 2147483);
				// The loop spins while requests are active. A wait time of 0 skips waiting, a
				// negative one waits until the count reaches zero, and a positive one such as 30
				// gives up once 30000 ms have elapsed.
				while (ServerManager.getManager().getActiveCount() != 0
						&& (waitTime != 0) && (waitTime <= 0 || (System.currentTimeMillis() - startTime <= waitTime * 1000))) {
				}
				LifecycleManager.stop();
			}
			log.info("服务{}已终止", Instance.getInstanceId());

		}, "BosShutdownHook"));
	}

}
