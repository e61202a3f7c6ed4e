/*
 * Reads configuration as typed values, with defaults. Each getter reads the string through
 * SystemProperties, then parse trims it and converts it, falling back to the default. The observe
 * methods call back once at once and then on every fireChange for the key, rereading through the
 * same getter. fireChange writes the system property first, so that reread sees the new value.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * 配置读取与监听。值来自系统属性(配置中心加载后写入系统属性)及环境变量;
 * 配置中心在值变化时通过 {@link #fireChange(String, Object)} 通知监听者。
 */
public class ConfigurationUtil {

	/**
	 * Per-key listener lists. Copy-on-write lists let observeChange add a listener while
	 * fireChange iterates.
	 */
	private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

	public static String getString(String key) {
		return SystemProperties.getWithEnv(key);
	}

	public static String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public static Integer getInteger(String key) {
		return parse(getString(key), Integer::valueOf, null);
	}

	public static Integer getInteger(String key, Integer defaultValue) {
		return parse(getString(key), Integer::valueOf, defaultValue);
	}

	/**
	 * @param withEnv false 时只读系统属性, 不读环境变量
	 */
	public static int getInteger(String key, int defaultValue, boolean withEnv) {
		// With withEnv false, only the system property is read, even when an environment variable
		// exists.
		String value = withEnv ? SystemProperties.getWithEnv(key) : System.getProperty(key);
		return parse(value, Integer::valueOf, defaultValue);
	}

	public static Long getLong(String key) {
		return parse(getString(key), Long::valueOf, null);
	}

	public static Long getLong(String key, Long defaultValue) {
		return parse(getString(key), Long::valueOf, defaultValue);
	}

	public static Boolean getBoolean(String key) {
		return parse(getString(key), Boolean::valueOf, null);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return parse(getString(key), Boolean::valueOf, defaultValue);
	}

	private static <T> T parse(String value, Function<String, T> parser, T defaultValue) {
		// Null or blank input gives the default, and other input is trimmed. Example: " 42 " gives
		// 42, while "4x" throws NumberFormatException and gives the default. Boolean.valueOf never
		// throws, so "yes" gives false, not the default.
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return parser.apply(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void observeChange(String key, ConfigurationChangeListener listener) {
		// computeIfAbsent creates each key's list once, even when registrations race.
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void observeString(String key, String defaultValue, Consumer<String> consumer) {
		observe(key, () -> getString(key, defaultValue), consumer);
	}

	public static void observeInteger(String key, int defaultValue, Consumer<Integer> consumer) {
		observe(key, () -> getInteger(key, defaultValue), consumer);
	}

	public static void observeLong(String key, long defaultValue, Consumer<Long> consumer) {
		observe(key, () -> getLong(key, defaultValue), consumer);
	}

	public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> consumer) {
		observe(key, () -> getBoolean(key, defaultValue), consumer);
	}

	/**
	 * 先以当前值回调一次, 之后每次变化再回调
	 */
	private static <T> void observe(String key, java.util.function.Supplier<T> current, Consumer<T> consumer) {
		consumer.accept(current.get());
		// The changed value v is ignored and the getter is run again, so trimming, parsing and the
		// default all apply. Example: fireChange(key, null) clears the property, and the consumer
		// gets defaultValue unless an environment variable supplies one.
		observeChange(key, (k, v) -> consumer.accept(current.get()));
	}

	/**
	 * 配置中心在 key 的值变化后调用: 写入系统属性(值为 null 时移除)并通知该 key 的监听者
	 */
	public static void fireChange(String key, Object newValue) {
		if (newValue == null) {
			System.clearProperty(key);
		} else {
			// String.valueOf stores any object as its text, so getters later parse that text.
			System.setProperty(key, String.valueOf(newValue));
		}
		List<ConfigurationChangeListener> list = listeners.get(key);
		if (list != null) {
			for (ConfigurationChangeListener listener : list) {
				// A listener that throws stops the rest from being notified, and the exception
				// reaches the caller of fireChange.
				listener.onChange(key, newValue);
			}
		}
	}
}
