package kd.bos.dataentity.resource;

import kd.bos.bundle.Resources;

/**
 * Stand-in (stubs/) for the entity layer's text lookup: the platform's bundles (kd.bos.bundle.Resources).
 */
public class ResManager {

	public static String loadKDString(String defaultText, String key, String project, Object... args) {
		return Resources.get(project, key, defaultText, args);
	}
}
