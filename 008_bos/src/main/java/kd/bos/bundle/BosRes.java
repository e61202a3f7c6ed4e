/*
 * Passes straight through to Resources.get, so lookup and formatting follow its rules.
 */
package kd.bos.bundle;

/**
 * 平台多语言资源
 */
public class BosRes {

	public static String get(String project, String key, String defaultText, Object... args) {
		return Resources.get(project, key, defaultText, args);
	}
}
