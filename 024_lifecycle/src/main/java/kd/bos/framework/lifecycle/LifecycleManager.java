/*
 * Builds one ordered list from the selected layer: its own services first, then the instances of
 * its service items. start starts each service that is not already running and records all of them
 * in startedServices, and stop walks that list in reverse. Both methods lock on the class.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 启动所选服务层的服务（先 loadService，再 loadServiceItem 的实例），按序启动，停止时逆序
 */
public class LifecycleManager {

	private static Log log = LogFactory.getLog(LifecycleManager.class);

	/**
	 * Also acts as the guard: a non-empty list means start has already run. stop empties it so
	 * that start can run again.
	 */
	private static final List<Service> startedServices = new ArrayList<>();

	public static synchronized void start() {
		if (!startedServices.isEmpty()) {
			return;
		}
		List<Service> services = new ArrayList<>();
		Service[] layerServices = SysServiceLayerManager.loadService();
		if (layerServices != null) {
			for (Service s : layerServices) {
				services.add(s);
			}
		}
		ServiceItem[] items = SysServiceLayerManager.loadServiceItem();
		if (items != null) {
			for (ServiceItem item : items) {
				// Items whose class did not yield a Service have no instance and are skipped.
				if (item.getInstance() != null) {
					services.add(item.getInstance());
				}
			}
		}
		for (Service s : services) {
			// 已由他处启动的（如 springboot 先启动的 ConfigurationService）不重复启动
			if (!s.isStarted()) {
				log.info("start service " + s.getName());
				s.start();
			}
			// Services that were already running are recorded too, so stop stops them as well.
			startedServices.add(s);
		}
	}

	public static synchronized void stop() {
		// Walking in reverse stops the last started service first.
		for (int i = startedServices.size() - 1; i >= 0; i--) {
			Service s = startedServices.get(i);
			log.info("stop service " + s.getName());
			s.stop();
		}
		startedServices.clear();
	}
}
