/*
 * Micro-kernel service layer that reports fixed settings, returns MicroKernelServiceConfig's
 * services and builds ServiceItems from the tianshu.service property.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.env.Env;
import kd.bos.util.SafeLogUtils;

public class MicroKernelSysServiceLayer implements SysServiceLayer {

	public MicroKernelSysServiceLayer() {}
	static {
		// Set when the class is loaded, before any instance exists.
		System.setProperty("isTianshu", "true");
	}
	@Override
	public Service[] loadService() {
		return MicroKernelServiceConfig.getAllServices();

	}

	@Override
	public String getWebReousrceXmlPath() {
		return "microKernel/web.xml";
	}

	@Override
	public boolean isRegisterDefaultInterface() {
		return false;
	}

	@Override
	public boolean isNeedDebugModel() {
		return false;
	}

	@Override
	public boolean isMicroKernel() {
		return true;
	}

	@Override
	public String getConfigureClassName() {

		return "kd.bos.config.client.impl.MicroKernelConfigurationFactory";
	}

	@Override
	public ServiceItem[] loadServiceItem() {
		if (!Env.isMicroKernel()) {
			return null;
		}
		// Example: a.B becomes a.B;kd.bos.ha.HAService and splits on commas or semicolons into two
		// names; the substring check stops a second HAService entry.
		String tianshuService = System.getProperty("tianshu.service", "kd.bos.ha.HAService");
		if (tianshuService.indexOf("kd.bos.ha.HAService") < 0) {
			tianshuService = tianshuService + ";kd.bos.ha.HAService";
		}
		String[] splits = tianshuService.split(",|;");
		List<ServiceItem> ls = new ArrayList<ServiceItem>(2);
		for (String si : splits) {
			// The name fills both constructor arguments; a non-Service instance is not attached
			// but the item is still added, and a load failure is logged and skipped.
			ServiceItem serviceItem = new ServiceItem(si, si);
			try {
				Class<?> clazz = Class.forName(serviceItem.getClassName());
				Object instance = clazz.newInstance();
				if (instance instanceof Service) {
					serviceItem.setInstance((Service) instance);
				}
				ls.add(serviceItem);
			} catch (Exception e) {
				SafeLogUtils.error(this.getClass(), "load serviceitem error", e);
			}
		}
		return ls.toArray(new ServiceItem[0]);
	}

}
