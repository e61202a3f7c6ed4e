/*
 * Forwards to kd.bos.bundle.Resources.get, moving project first and the default text third.
 */
package kd.bos.util.resource;

/**
 * 多语言资源, 参数次序为(默认文本, key, 资源包)
 */
public class Resources {

	public static String getString(String defaultText, String key, String project, Object... args) {
		return kd.bos.bundle.Resources.get(project, key, defaultText, args);
	}
}
