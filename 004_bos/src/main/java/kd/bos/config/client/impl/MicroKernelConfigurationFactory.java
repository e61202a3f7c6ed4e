/*
 * Builds the configuration used in micro-kernel mode. If the configUrl system property is set at
 * construction, every call is delegated to ConfigurationFactoryNew. Otherwise init picks a
 * ConfigService extension by type and stops early if that service's required system properties are
 * missing. It then builds a variable map and a layered global configuration wrapped so that
 * variables are resolved. Until that succeeds, _getGlobalConfiguration answers with the plain
 * MicroKernelConfiguration, and _reinit drops variables and listeners before running init again.
 */
package kd.bos.config.client.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.config.client.ConfigService;
import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.abc.ABCConfiguration;
import kd.bos.config.client.abc.ApplicationPropertiesConfiguration;
import kd.bos.config.client.abc.SystemEnvConfiguration;
import kd.bos.config.client.abc.SystemPropertiesConfiguration;
import kd.bos.config.client.adapter.CommonConfiguration;
import kd.bos.config.client.var.VarChangeListener;
import kd.bos.config.client.var.VarItem;
import kd.bos.config.client.var.VarMap;
import kd.bos.config.client.var.VarProxyConfiguration;
import kd.bos.config.client.var.VarSystemPropertySetter;
import kd.bos.extension.ExtensionFactory;
import kd.bos.util.SystemProperties;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.log4j.Logger;

/**
 * 微内核模式配置服务
 */
public class MicroKernelConfigurationFactory extends ConfigurationFactory {
	/**
	 * 配置服务
	 */
	private ConfigurationFactoryNew base = null;
	/**
	 * 初始配置服务
	 */
	private MicroKernelConfiguration selfConfiguration = new MicroKernelConfiguration();
	
	private static final String CONFIGURLNACOS = "configUrl.nacos";
	private static Logger logger = Logger.getLogger(MicroKernelConfigurationFactory.class);

	private AtomicBoolean inited = new AtomicBoolean(false);

	// 读取应用名列表，可以是多个
	private String[] configAppName = null;

	private ExtensionFactory<ConfigService> configSpiFactory = ExtensionFactory
			.getExtensionFacotry(ConfigService.class);

	private VarMap varMap = null;

	private ABCConfiguration abcConfiguration;

	private VarProxyConfiguration globalConfiguration = null;

	/**
	 * 首次初始化时的系统属性, 重新初始化时沿用: 此后由配置变化写入的系统属性不能遮住配置服务的值
	 */
	private SystemPropertiesConfiguration systemProperties = null;

	public MicroKernelConfigurationFactory() {
		// 有启动变量,使用新实现
		String configUrl = System.getProperty("configUrl");
		if (configUrl != null) {
			base = new ConfigurationFactoryNew();
		} else {
			// 先初始化配置服务,失败时使用默认系统属性配置,不影响之后的启动
			try {
				// Any Exception or Error is only logged, so construction still succeeds and
				// selfConfiguration stays in use.
				init();
			} catch (Exception | Error error) {
				logger.warn(getConfigServiceType()
						+ " init configservice Configuration error ,will use default system properties Configuration",
						error);
			}
		}
	}

	@Override
	protected Configuration _getConfigurationByPath(String path) {
		if (base != null) {
			return base._getConfigurationByPath(path);
		}
		throw new RuntimeException("not support _getConfigurationByPath");
	}

	@Override
	public Configuration _getGlobalConfiguration() {
		if (base != null) {
			return base._getGlobalConfiguration();
		}
		// First call only, with its own flag separate from the same step in
		// MicroKernelConfiguration.
		if (inited.compareAndSet(false, true)) {
			// 可能未进行配置服务初始化,查询默认定义的配置服务地址
			if (System.getProperty("configUrl") == null) {
				System.setProperty("configUrl", System.getProperty("default.zk.url", "localhost:2181"));
			}
		}
		// globalConfiguration stays null while init has not reached its end, for example when it
		// threw or returned early.
		return globalConfiguration == null ? selfConfiguration : globalConfiguration;
	}

	@Override
	public void _reinit() {
		if (base != null) {
			base._reinit();
			return;
		}
		// Old variables and the listeners on the previous configurations are dropped before init
		// builds new ones.
		if (varMap != null) {
			varMap.clear();
		}
		if (abcConfiguration != null) {
			abcConfiguration.clearListeners();
		}
		if (globalConfiguration != null) {
			globalConfiguration.clearListeners();
		}
		init();
	}

	private void init() {

		// Replaces the commons-configuration default list delimiter, a comma, with the NUL
		// character, so a value containing commas stays one string in configurations created
		// afterwards.
		AbstractConfiguration.setDefaultListDelimiter((char) 0);

		// 1.加载默认使用的配置服务
		String tempConfigCenter = getConfigServiceType();
		// configAppName is set before the required-property check, so it is filled even when init
		// stops early.
		ConfigService extExtraConfigService = configSpiFactory.getExtension(tempConfigCenter, false);
		this.configAppName = extExtraConfigService.getConfigAppNames();
		String[] needPros = extExtraConfigService.needProperties();
		// 其他配置服务缺少部分配置项,不做初始化工作
		for (String needP : needPros) {
			// An unset or empty required property ends init here, leaving varMap and
			// globalConfiguration as they were.
			if (System.getProperty(needP) == null || System.getProperty(needP).length() == 0) {
				return;
			}
		}
		// 2.加载变量
		initVar();
		// 3.加载全局配置
		initGlobal();
		// 系统属性重新设置
		_Properties p = new _Properties(System.getProperties());
		// Replaces the JVM's system properties object with a _Properties built from the current
		// entries, after the global configuration exists.
		System.setProperties(p);

	}

	private void initVar() {

		ExtensionFactory<ConfigService> configSpiFactory = ExtensionFactory.getExtensionFacotry(ConfigService.class);
		String tempConfigCenter = getConfigServiceType();
		ConfigService configService = configSpiFactory.getExtension(tempConfigCenter, false);
		// Without a variable configuration name, an empty service and a no-op listener still give
		// a VarMap, so later code can use varMap without a null check.
		if (configService.getVarConfigName() != null) {
			configService.setConfigAppName(configService.getVarConfigName());
			varMap = new VarMap(new CommonConfiguration(configService), new VarChangeListener() {
				@Override
				public void onChange(String refKey, String varName, String varValue) {
					// globalConfiguration is read when the callback runs, so it sees the one built
					// later by initGlobal; the value is transformed by the changed variable's
					// VarItem and stored as a system property, and keys with no value are left
					// alone.
					String value = globalConfiguration.getProperty(refKey);
					if (value != null) {
						@SuppressWarnings("rawtypes")
						VarItem varItem = varMap.get(varName);
						value = varItem.transform(value);
						System.setProperty(refKey, value);
					}
				}
			});
		} else {
			varMap = new VarMap(new CommonConfiguration(new ConfigService() {

				@Override
				public String spiName() {
					return null;
				}

				@Override
				public void setConfigAppName(String configAppName) {
				}

				@Override
				public String getConfigAppName() {
					return null;
				}

				@Override
				public Iterator<String> keys() {
					return Collections.emptyIterator();
				}

				@Override
				public String getProperty(String key, String defaultValue) {
					return null;
				}

				@Override
				public String[] needProperties() {
					return new String[0];
				}

				@Override
				public String[] getConfigAppNames() {
					return new String[0];
				}

				@Override
				public String getVarConfigName() {
					return null;
				}
			}), new VarChangeListener() {
				@Override
				public void onChange(String refKey, String varName, String varValue) {
				}
			});
		}
	}

	private String getConfigServiceType() {
		// A null or empty configServer.types, read from a system property or environment variable,
		// falls back to springbootnacos, the extension name used to load the ConfigService.
		String configCenters = SystemProperties.getWithEnv("configServer.types");

		if (configCenters == null || configCenters.length() == 0) {
			configCenters = "springbootnacos";
		}
		return configCenters;
	}

	/**
	 * 初始化配置 基本顺序
	 * <ul>
	 * <li>1.系统属性</li>
	 * <li>2.系统环境变量</li>
	 * <li>3.应用属性</li>
	 * <li>4.配置服务其他配置</li>
	 * </ul>
	 */
	private void initGlobal() {
		AbstractConfiguration.setDefaultListDelimiter((char) 0);
		List<Configuration> configurationList = new ArrayList<>();
		// 系统属性
		if (systemProperties == null) {
			systemProperties = new SystemPropertiesConfiguration();
		}
		configurationList.add(systemProperties);
		// 系统环境变量
		configurationList.add(new SystemEnvConfiguration());
		// 应用属性
		configurationList.add(new ApplicationPropertiesConfiguration());

		// 加载自定义配置服务的数据
		loadExtConfigServer(configurationList);
		// The setter gets the same varMap that VarProxyConfiguration wraps below, so both work on
		// one set of variables.
		VarSystemPropertySetter vps = new VarSystemPropertySetter(varMap);

		abcConfiguration = new ABCConfiguration(configurationList.toArray(new Configuration[configurationList.size()]),
				vps);
		// 包装变量
		globalConfiguration = new VarProxyConfiguration(abcConfiguration, varMap);
	}

	/**
	 * 加载配置服务的其他配置，其他配置服务中的其他应用配置等
	 * @param configurationList
	 */
	private void loadExtConfigServer(List<Configuration> configurationList) {
		// 读取配置服务类型
		String extConfigCenters = getConfigServiceType();
		// 逐个加载配置服务的数据并初始化
		for (int i = 0; i < configAppName.length; i++) {
			// 获取到具体的配置服务的应用名称
			String tempConfigAppName = configAppName[i];
			// 获取到具体的实现
			ConfigService configService = configSpiFactory.getExtension(extConfigCenters, false);
			configService.setConfigAppName(tempConfigAppName);
			configurationList.add(new CommonConfiguration(configService));
		}
	}

}
