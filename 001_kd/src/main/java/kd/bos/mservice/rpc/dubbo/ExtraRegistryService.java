/*
 * Accepts a service config and group for extra registration and does nothing with them, so callers
 * get no registry result.
 */
package kd.bos.mservice.rpc.dubbo;

import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;

/**
 * Registers an exported service in extra registries besides Dubbo's. The tree names none, so
 * nothing more is registered.
 */
public class ExtraRegistryService {

	public static void registry(KDServiceBean config, String group) {
		// no extra registry in this build
	}
}
