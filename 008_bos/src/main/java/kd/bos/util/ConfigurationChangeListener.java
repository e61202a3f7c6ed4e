/*
 * Called on the thread that runs ConfigurationUtil.fireChange, after the system property is
 * updated. newValue is null when the key was removed.
 */
package kd.bos.util;

/**
 * 配置项变化监听
 */
@FunctionalInterface
public interface ConfigurationChangeListener {

	void onChange(Object key, Object newValue);
}
