/*
 * Maps extension names to implementation classes by reading registration files from every
 * classpath location, and creates the instances by reflection. One factory per interface is cached
 * statically. Its name map is read once when the factory is built. Shared instances are cached per
 * name, while non-shared requests build a new object each time.
 */
package kd.bos.extension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 扩展点工厂: 按名称取某个接口的实现。
 * <p>
 * 实现登记在类路径文件 {@code META-INF/kd/extensions/<接口全名>} 中, 每行 {@code 名称=实现类全名},
 * {@code #} 起注释; 同名登记以先读到的为准。
 */
public class ExtensionFactory<T> {

	private static final String PREFIX = "META-INF/kd/extensions/";
	/**
	 * One factory per interface for the whole process; a registration file that appears later is
	 * not seen by an existing factory.
	 */
	private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

	private final Class<T> type;
	private final Map<String, String> classNames;
	private final Map<String, T> instances = new ConcurrentHashMap<>();

	private ExtensionFactory(Class<T> type) {
		this.type = type;
		// Registrations are read here, so a read failure surfaces from the first
		// getExtensionFacotry call for the type.
		this.classNames = load(type);
	}

	@SuppressWarnings("unchecked")
	public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
		// computeIfAbsent builds each type's factory at most once, even when the first calls run
		// concurrently.
		return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
	}

	public boolean existsExtension(String name) {
		return name != null && classNames.containsKey(name);
	}

	/**
	 * 已登记的名称, 按读到的顺序
	 */
	public Set<String> getExtensionNames() {
		return classNames.keySet();
	}

	/**
	 * 取名称对应的共享实例
	 */
	public T getExtension(String name) {
		return getExtension(name, true);
	}

	/**
	 * @param singleton true 取共享实例, false 每次新建
	 */
	public T getExtension(String name, boolean singleton) {
		if (!existsExtension(name)) {
			throw new IllegalArgumentException("No extension '" + name + "' of " + type.getName()
					+ " registered in " + PREFIX + type.getName());
		}
		// computeIfAbsent keeps one shared instance per name; if construction throws, nothing is
		// cached and the next call tries again.
		return singleton ? instances.computeIfAbsent(name, this::newInstance) : newInstance(name);
	}

	private T newInstance(String name) {
		String className = classNames.get(name);
		try {
			// Loading with initialization runs static initializers now, so their failures and link
			// errors such as a missing dependency are reported with the extension's name.
			Class<?> clazz = Class.forName(className, true, classLoader());
			// Needs an accessible no-argument constructor; a class that doesn't implement the
			// interface fails type.cast with ClassCastException, which is not wrapped.
			return type.cast(clazz.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new IllegalStateException("Cannot create extension '" + name + "' (" + className + ") of "
					+ type.getName(), e);
		}
	}

	private static Map<String, String> load(Class<?> type) {
		Map<String, String> map = new LinkedHashMap<>();
		try {
			// getResources returns matching files from every jar in class loader order, and
			// putIfAbsent below makes the first registration of a name win.
			Enumeration<URL> urls = classLoader().getResources(PREFIX + type.getName());
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Example: "fast = a.b.Fast # default" becomes name fast and class
						// a.b.Fast; a line with no = or starting with = is skipped.
						int comment = line.indexOf('#');
						if (comment >= 0) {
							line = line.substring(0, comment);
						}
						int eq = line.indexOf('=');
						if (eq > 0) {
							map.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
						}
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read extensions of " + type.getName(), e);
		}
		return map;
	}

	private static ClassLoader classLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's own loader when the thread has no context loader.
		return loader == null ? ExtensionFactory.class.getClassLoader() : loader;
	}
}
