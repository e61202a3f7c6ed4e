/*
 * Builds the global configuration as a chain of sources and rebuilds it on reinit. init collects
 * the saved system properties, the environment and application properties. When configUrl is set,
 * it adds a ZooKeeper source per app name, the cluster's common node and a separate variables
 * node. A VarMap over the variables feeds the VarSystemPropertySetter inside the chain and the
 * VarProxyConfiguration that wraps it. Per-path configurations are cached apart from the chain and
 * made on first request.
 */
package kd.bos.config.client.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.abc.ABCConfiguration;
import kd.bos.config.client.abc.ApplicationPropertiesConfiguration;
import kd.bos.config.client.abc.SystemEnvConfiguration;
import kd.bos.config.client.abc.SystemPropertiesConfiguration;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.config.client.var.VarMap;
import kd.bos.config.client.var.VarProxyConfiguration;
import kd.bos.config.client.var.VarSystemPropertySetter;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * ZooKeeper (configUrl) 配置中心: 系统属性, 环境变量, 应用属性, 各应用 (configAppName) 的配置, 集群公共配置, 靠前的优先.
 * 值中的 ${变量} 取自应用 var, 与微内核模式相同. 配置中心的值或变量变化时经 {@link ConfigurationUtil#fireChange} 写入系统属性并通知监听者
 */
public class ConfigurationFactoryNew extends ConfigurationFactory {

	/**
	 * computeIfAbsent on a ConcurrentHashMap creates at most one configuration per path, even with
	 * concurrent callers.
	 */
	private final Map<String, Configuration> pathConfigurations = new ConcurrentHashMap<>();

	/**
	 * Replaced by each init. The variable callback reads it when a change arrives, so it sees the
	 * current chain.
	 */
	private Configuration globalConfiguration;

	/**
	 * 创建时的系统属性, 重新初始化时沿用: 此后由配置变化写入的系统属性不能遮住配置中心的值
	 */
	private final Configuration systemProperties = new SystemPropertiesConfiguration();

	public ConfigurationFactoryNew() {
		init();
	}

	@Override
	public Configuration _getGlobalConfiguration() {
		return globalConfiguration;
	}

	@Override
	public Configuration _getConfigurationByPath(String path) {
		// configUrl is read when a path is first asked for, so a path already cached keeps the URL
		// it was made with.
		return pathConfigurations.computeIfAbsent(path, p -> new ZookeeperConfiguration(System.getProperty("configUrl"), p));
	}

	@Override
	public void _reinit() {
		// Listeners of the old chain are cleared before init builds the new one.
		globalConfiguration.clearListeners();
		init();
	}

	private void init() {
		// Character 0 as the default list delimiter keeps commons-configuration from splitting
		// values at commas.
		AbstractConfiguration.setDefaultListDelimiter((char) 0);
		List<Configuration> configurationList = new ArrayList<>();
		configurationList.add(systemProperties);
		configurationList.add(new SystemEnvConfiguration());
		configurationList.add(new ApplicationPropertiesConfiguration());
		String configUrl = System.getProperty("configUrl");
		// Without configUrl, variables come from an empty source.
		Configuration vars = new ABCConfiguration(new Configuration[0], null);
		if (configUrl != null) {
			String cluster = Instance.getClusterName();
			String[] apps = Instance.getConfigAppName();
			if (apps != null) {
				for (String app : apps) {
					// One node per app, added before the common node, so an app's value comes
					// before the common one.
					configurationList.add(new ZookeeperConfiguration(configUrl, ConfigUtils.getPropertyPath(configUrl, cluster, app)));
				}
			}
			configurationList.add(new ZookeeperConfiguration(configUrl, ConfigUtils.getCommonPropertyPath(cluster)));
			// Variables sit in the cluster's node for the app named var.
			vars = new ZookeeperConfiguration(configUrl, ConfigUtils.getPropertyPath(configUrl, cluster, "var"));
		}
		// a changed variable rewrites the keys that use it
		VarMap varMap = new VarMap(vars, (refKey, varName, varValue) -> {
			// The key is re-read through the current chain, so its value already holds the new
			// variable; a key that no longer resolves fires nothing.
			String value = globalConfiguration.getProperty(refKey);
			if (value != null) {
				ConfigurationUtil.fireChange(refKey, value);
			}
		});
		globalConfiguration = new VarProxyConfiguration(new ABCConfiguration(configurationList.toArray(new Configuration[0]),
				new VarSystemPropertySetter(varMap)), varMap);
		// Each init wraps whatever System.getProperties returns, which after a reinit is the
		// _Properties the previous init installed.
		System.setProperties(new _Properties(System.getProperties()));
	}
}
