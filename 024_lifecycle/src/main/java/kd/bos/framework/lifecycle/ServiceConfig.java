/*
 * Turns the cosmic.service setting into ServiceItems. Each class name between commas or semicolons
 * is trimmed, instantiated through its no-argument constructor, and attached as the item's
 * instance when it is a Service. An unset or blank value gives an empty array.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.SystemProperties;

/**
 * 配置项 cosmic.service 指定的附加服务（类名，逗号或分号分隔）
 */
public class ServiceConfig {

	private static Log log = LogFactory.getLog(ServiceConfig.class);

	public static final String SERVICE_KEY = "cosmic.service";

	public static ServiceItem[] getServerItems() {
		String value = SystemProperties.getWithEnv(SERVICE_KEY);
		if (value == null || value.trim().isEmpty()) {
			return new ServiceItem[0];
		}
		List<ServiceItem> items = new ArrayList<>();
		// Example: " a.B ; ;c.D" splits into " a.B ", " " and "c.D"; after trimming, the blank
		// piece is skipped.
		for (String cls : value.split(",|;")) {
			cls = cls.trim();
			if (cls.isEmpty()) {
				continue;
			}
			ServiceItem item = new ServiceItem(cls, cls);
			try {
				Object instance = Class.forName(cls).newInstance();
				// A class that loads but is not a Service still yields an item, with no instance.
				// A class that fails to load or construct is logged and left out.
				if (instance instanceof Service) {
					item.setInstance((Service) instance);
				}
				items.add(item);
			} catch (Exception e) {
				log.error("load serviceitem error: " + cls, e);
			}
		}
		return items.toArray(new ServiceItem[0]);
	}
}
