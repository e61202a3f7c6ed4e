/*
 * Creates the single factory in a static block when the class loads. It uses the class name from
 * Env.getConfigureClassName, or the built-in default when that is null. Later calls delegate to
 * that instance.
 */
package kd.bos.config.client;

import kd.bos.env.Env;

/**
 * 配置工厂: 类加载时按服务层给出的类名创建实现, 先于其他模块读取配置
 */
public abstract class ConfigurationFactory {

	private static final String DEFAULT_FACTORY = "kd.bos.config.client.impl.ConfigurationFactoryNew";

	private static ConfigurationFactory factory;

	static {
		String className = Env.getConfigureClassName();
		if (className == null) {
			className = DEFAULT_FACTORY;
		}
		try {
			factory = (ConfigurationFactory) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// Any reflective failure is rethrown, so the class cannot be initialised with a wrong
			// class name.
			throw new IllegalStateException("Can't create configuration factory " + className, e);
		}
	}

	/**
	 * 工厂尚在创建时为 null
	 */
	public static Configuration getGlobalConfiguration() {
		return factory == null ? null : factory._getGlobalConfiguration();
	}

	protected abstract Configuration _getGlobalConfiguration();

	protected abstract Configuration _getConfigurationByPath(String path);

	protected abstract void _reinit();
}
