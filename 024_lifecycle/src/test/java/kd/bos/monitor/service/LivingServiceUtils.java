package kd.bos.monitor.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test double of 032_monitor's class that 016_dlock asks by reflection whether an instance is alive.
 */
public class LivingServiceUtils {

	public static final Set<String> alive = ConcurrentHashMap.newKeySet();

	public static boolean isInstanceAlive(String instanceId) {
		return alive.contains(instanceId);
	}
}
