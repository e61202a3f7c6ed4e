/*
 * Wraps one kd.bos.extension.ExtensionFactory per interface, kept in factories, and adds selection
 * by the Activate annotation. getActivateExtension walks every registered name, fetches the shared
 * instance, keeps it when its class carries Activate and every condition resolves to true, then
 * sorts the kept ones by order. Conditions are re-read on each call, so changing a system property
 * changes the next result.
 */
package kd.bos.mservice.sdk.extension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;

/**
 * 微服务 SDK 的扩展点工厂: 按名称取某个接口的实现, 或取按设置激活的全部实现。
 * <p>
 * 登记即 kd.bos.extension.ExtensionFactory 的登记: 类路径文件 {@code META-INF/kd/extensions/<接口全名>},
 * 每行 {@code 名称=实现类全名}, {@code #} 起注释; 同名登记以先读到的为准。
 */
public class SdkExtensionFactory<T> {

	/**
	 * One wrapper per interface, created on the first getExtensionFacotry call for it and shared
	 * by all threads afterwards.
	 */
	private static final Map<Class<?>, SdkExtensionFactory<?>> factories = new ConcurrentHashMap<>();

	private final ExtensionFactory<T> extensions;

	private SdkExtensionFactory(Class<T> type) {
		this.extensions = ExtensionFactory.getExtensionFacotry(type);
	}

	@SuppressWarnings("unchecked")
	public static <T> SdkExtensionFactory<T> getExtensionFacotry(Class<T> type) {
		return (SdkExtensionFactory<T>) factories.computeIfAbsent(type, SdkExtensionFactory::new);
	}

	public boolean existsExtension(String name) {
		return extensions.existsExtension(name);
	}

	/**
	 * 取名称对应的共享实例
	 */
	public T getExtension(String name) {
		return extensions.getExtension(name);
	}

	/**
	 * 取带 {@link Activate} 且激活的全部实现(共享实例), 按 order 从小到大。
	 * 占位符 {@code ${key}} 先在 parameter 中取, 没有再取系统属性。
	 *
	 * @param parameter 占位符取值, 可为 null
	 * @param group     分组, 未使用(可为 null)
	 */
	public List<T> getActivateExtension(Map<String, String> parameter, String group) {
		List<T> result = new ArrayList<>();
		for (String name : extensions.getExtensionNames()) {
			T extension = getExtension(name);
			// The annotation is read from the instance's own class. Activate is not @Inherited, so
			// an annotation placed only on a superclass is not seen and that extension is never
			// returned.
			Activate activate = extension.getClass().getAnnotation(Activate.class);
			if (activate != null && isActive(activate, parameter)) {
				result.add(extension);
			}
		}
		// List.sort is stable, so extensions with equal order keep the order in which
		// getExtensionNames listed them.
		result.sort(Comparator.comparingInt(extension -> extension.getClass().getAnnotation(Activate.class).order()));
		return result;
	}

	private static boolean isActive(Activate activate, Map<String, String> parameter) {
		for (String value : activate.value()) {
			// parseBoolean is true only for "true" in any letter case. An unset property resolves
			// to null and counts as false, while an empty value array falls through to true.
			if (!Boolean.parseBoolean(resolve(value, parameter))) {
				return false;
			}
		}
		return true;
	}

	private static String resolve(String value, Map<String, String> parameter) {
		if (value == null || !value.startsWith("${") || !value.endsWith("}")) {
			return value;
		}
		// For "${mservice.auth.enable}" the key is mservice.auth.enable. An entry for it in
		// parameter wins; otherwise the system property is used.
		String key = value.substring(2, value.length() - 1);
		String resolved = parameter == null ? null : parameter.get(key);
		return resolved != null ? resolved : System.getProperty(key);
	}
}
